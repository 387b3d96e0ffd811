/*
 * Drives MainActivity's start-up on Robolectric under device conditions arranged through Device:
 * granted permissions, free storage in megabytes, and a speech engine with one voice. Each test
 * starts the activity, lets queued work run, and then reads the dialogs and started intents it
 * leaves behind. Those cover the splash screen held until the engine has a supported voice, the
 * voice, storage and memory errors, the permission requests and the key unlock dialog. setUp calls
 * Device.freshStart and Device.backCamera before each test, and the helpers below add to that
 * state.
 */
package com.ixmenia.scanpen.scanpen_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.ixmenia.scanpen.scanpen_android.Helppers.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.freshStart();
        Device.backCamera();
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before
     * returning it.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Grants permissions, sets the free storage and installs Device.ENGINE with the one given
     * voice, all before the activity is started.
     */
    private static void device(int freeMegabytes, Locale voice) {
        Device.grantPermissions();
        Device.freeStorage(freeMegabytes);
        Device.ttsEngine(Device.ENGINE, voice);
    }

    /**
     * Device.idle lets the click's follow-up run, such as a new dialog or a started activity,
     * before the caller asserts on it.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idle();
    }

    @Test
    public void splashStaysUntilTheEngineHasVoices() throws Exception {
        device(1024, Locale.US);
        start(null);
        // dialogTexts gives one list of texts per showing dialog, so this is the splash alone,
        // showing "ScanPen".
        assertEquals(Collections.singletonList(Collections.singletonList("ScanPen")), Device.dialogTexts());

        // The splash closes only once the engine reports ready, leaving no dialog showing.
        Device.ttsReady();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptyList(), Device.dialogTexts());
    }

    @Test
    public void engineWithoutSupportedVoiceOffersAnotherEngine() {
        // A Japanese-only engine has no supported voice, the same refusal that VoiceListTest
        // checks on Global_Strings.
        device(1024, Locale.JAPAN);
        MainActivity activity = start(null);
        Device.ttsReady();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.voice_error_novoice), Device.message(error));
        click(error, DialogInterface.BUTTON_POSITIVE);
        // The positive button sends the user to the system's speech settings to pick another
        // engine.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lowStorageAndMemoryErrorShowTheirDialogs() {
        // 49 MB free is too little; the second start below, with 50 MB, gets past the storage
        // check, so the limit lies between the two.
        device(49, Locale.US);
        MainActivity activity = start(null);
        assertEquals(activity.getString(R.string.storage_error_nospace), Device.message(ShadowAlertDialog.getLatestAlertDialog()));

        Device.freeStorage(50);
        // An OUT_OF_MEMORY_ERROR extra of -1, the value OcrScreenTest expects TextDisplayActivity
        // to send back for an unreadable picture, brings up the memory error dialog.
        activity = start(new Intent(Device.app(), MainActivity.class).putExtra("OUT_OF_MEMORY_ERROR", -1));
        assertEquals(activity.getString(R.string.memory_error_nospace), Device.message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void refusedCameraPermissionIsAskedAgainAndStorageGrantRelaunches() {
        // Nothing is granted here, and the first request asks for the camera alone.
        MainActivity activity = start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_error_camera), Device.message(refused));
        // The neutral button requests the camera again, and assertNotSame shows that it is a new
        // request rather than the first one.
        click(refused, DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(request, again);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, again.requestedPermissions);

        // Request code 2 with the storage permission granted makes the activity restart itself.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Masking limits the check to CLEAR_TOP, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void missingInternetPermissionIsRequestedAndSplashStays() {
        // Camera and storage are granted, but INTERNET is not.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.freeStorage(1024);
        Device.ttsEngine(Device.ENGINE, Locale.US);
        MainActivity activity = start(null);
        Device.ttsReady();

        assertArrayEquals(new String[]{Manifest.permission.INTERNET},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The splash remains after the engine is ready, because the missing permission is
        // requested instead.
        assertEquals(Collections.singletonList(Collections.singletonList("ScanPen")), Device.dialogTexts());
    }

    @Test
    public void refusedKeyGivesInvalidKeyDialogThatAsksAgain() throws Exception {
        Activity activity = Device.launch();
        // The same activity is passed for both arguments.
        SplashScreen.showKeyUnlockDialog(activity, activity);
        AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(keyDialog).getView()).setText("ABCD-1234");
        click(keyDialog, DialogInterface.BUTTON_POSITIVE);

        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Invalid_Key_error), shadowOf(invalid).getTitle());
        click(invalid, DialogInterface.BUTTON_POSITIVE);
        // Accepting the invalid-key dialog opens the key entry dialog again.
        assertEquals(activity.getString(R.string.EnterKey), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
