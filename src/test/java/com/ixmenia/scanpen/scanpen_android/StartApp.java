package com.ixmenia.scanpen.scanpen_android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the Robolectric device: `mvn -B -q test -Dtest=StartApp`. It does the device's part,
 * starts the launcher activity through the launch intent and prints what is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Device.launch();

        System.out.println("Activity showing: " + activity.getClass().getSimpleName());
        System.out.println("Dialogs showing: " + Device.dialogTexts());
    }
}
