package com.ixmenia.scanpen.scanpen_android;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Starts the app on the Robolectric device: `mvn test -Dtest=StartApp`. It does the device's part,
 * starts the launcher activity through the launch intent and prints what is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.grantPermissions();
        Device.freeStorage(1024);
        Device.backCamera();
        Device.ttsEngine(Device.ENGINE, Locale.US);

        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Device.surfaceCreated(activity);
        Device.ttsReady();

        System.out.println("Activity showing: " + activity.getClass().getSimpleName());
        System.out.println("Dialogs showing: " + Device.dialogTexts());
    }
}
