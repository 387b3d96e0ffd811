/*
 * Robolectric tests of the capture screen's flows: taking a picture, starting without the camera
 * permission, flash, picking from the gallery and the settings screen. A shadow camera hands over
 * a real red 64 by 48 JPEG and copies each parameter set the app applies into a static field. That
 * field is reset before each test, together with SplashScreen's statics through Device.freshStart.
 * Most tests start through Device.launch, which grants permissions, adds a back camera with
 * orientation 90, creates the preview surface and readies text-to-speech.
 */
package com.ixmenia.scanpen.scanpen_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixmenia.scanpen.scanpen_android.Helppers.Global_Strings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureTest.PhotoCamera.class, Device.PickedPicture.class})
public class CaptureTest {

    /**
     * The device's camera hands over a real JPEG; Robolectric's hands over no bytes.
     */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        /**
         * What the app last applied to the camera.
         */
        static Camera.Parameters applied;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // The parameters are copied through flatten and unflatten into a new object, so later
            // edits to the app's own object do not change what the tests read.
            applied = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, camera));
            applied.unflatten(parameters.flatten());
            // The call still goes on to ShadowCamera's own handling.
            super.setParameters(parameters);
        }
    }

    @Before
    public void setUp() throws Exception {
        Device.freshStart();
        // Reset so that no test reads parameters applied by an earlier test's camera.
        PhotoCamera.applied = null;
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void captureSavesPictureAndOpensOcrScreen() throws Exception {
        Activity activity = Device.launch();
        // The button must have a width and lie inside the window, not merely exist.
        assertTrue(Device.withinScreenWidth(activity.findViewById(R.id.capture_button)));
        activity.findViewById(R.id.capture_button).performClick();

        Intent ocr = nextStarted(activity);
        assertEquals(TextDisplayActivity.class.getName(), ocr.getComponent().getClassName());
        File saved = new File(ocr.getStringExtra("IMAGE_ADDRESS"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Claro Scanpen"), saved.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // A width of 64 matches the shadow camera's picture, and the centre pixel stays strongly
        // red after JPEG encoding.
        assertEquals(64, picture.getWidth());
        assertTrue(Color.red(picture.getPixel(32, 24)) > 200 && Color.green(picture.getPixel(32, 24)) < 50);
        // This follows CameraSource.getRotation for the back camera: orientation 90 and display
        // rotation 0 give (90 - 0 + 360) % 360 = 90.
        assertEquals(90f, ocr.getFloatExtra("ROTATION", -1), 0);
        assertEquals(saved.getName(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.TITLE));
    }

    @Test
    public void withoutCameraSettingsOpenAndCameraGrantLetsCapture() throws Exception {
        // CAMERA is left out here and is granted only after the first capture attempt.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Device.freeStorage(1024);
        Device.backCamera();
        // Only a Japanese voice is offered, unlike the US voice that launch() installs.
        Device.ttsEngine(Device.ENGINE, Locale.JAPAN);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.ttsReady();
        // The voice error's OK takes the splash away while camera permission is still asked for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity activity = controller.get();
        // Without the camera permission this click must start nothing; otherwise it would be the
        // next started activity and the settings check below would fail.
        activity.findViewById(R.id.capture_button).performClick();
        activity.findViewById(R.id.settings_Button).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is also reported to the activity with the request code it last used, as the
        // system does after the permission dialog.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Work posted by the result runs here; the activity is then read again from the controller
        // before its surface is created.
        Device.idle();
        activity = controller.get();
        // The camera opens only once the preview surface exists, so capture works only after this.
        Device.surfaceCreated(activity);
        activity.findViewById(R.id.capture_button).performClick();
        assertEquals(TextDisplayActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void flashFollowsTheSettingAtStartAndOnChange() throws Exception {
        Device.launch();
        // The parameters captured when the camera started are read with the flash setting left at
        // its default.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, PhotoCamera.applied.getFlashMode());

        // The preference is only written, with no call into the app, yet the check below needs the
        // open camera to change.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("flash_id", false).commit();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, PhotoCamera.applied.getFlashMode());
    }

    @Test
    public void galleryPickOpensOcrScreenWithUriAndExifRotation() throws Exception {
        File picked = new File(Device.app().getCacheDir(), "picked.jpg");
        BitmapFactory.decodeFile(OcrScreenTest.page("Picked from the gallery").getPath())
                .compress(Bitmap.CompressFormat.JPEG, 95, new java.io.FileOutputStream(picked));
        ExifInterface exif = new ExifInterface(picked.getPath());
        // The picture is tagged ROTATE_90, so the rotation of 90 expected below comes from its
        // EXIF data and not from the camera.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves this URI from the cached file, so the picker result can be
        // read like a media-store entry.
        shadowOf(Device.app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picked);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });

        Activity activity = Device.launch();
        activity.findViewById(R.id.camera_roll_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Stands for the gallery returning the chosen picture's URI with RESULT_OK.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        Intent ocr = nextStarted(activity);
        assertEquals(uri, ocr.getParcelableExtra("IMAGE_URI"));
        assertEquals(90f, ocr.getFloatExtra("ROTATION", -1), 0);
        TextDisplayActivity screen = OcrScreenTest.open(ocr);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void settingsShowVoicesFlashStateAndAnalyticsSwitch() throws Exception {
        // The camera lists only FLASH_MODE_OFF, so it counts as having no flash and the settings
        // screen must disable the flash item.
        Camera.open(0).getParameters().set("flash-mode-values", Camera.Parameters.FLASH_MODE_OFF);
        Activity activity = Device.launch();
        Global_Strings strings = (Global_Strings) Device.app();
        // SettingsActivity fills an unset voice preference from this value, which the summary
        // check below relies on.
        strings.setCurrentVoiceValue(strings.getValuesList()[0].toString());
        activity.findViewById(R.id.settings_Button).performClick();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(activity)).setup().get();
        ListPreference voices = (ListPreference) settings.findPreference("voice_list");
        assertArrayEquals(strings.getValuesList(), voices.getEntries());
        assertEquals(strings.getCurrentVoiceValue(), voices.getSummary());
        assertFalse(settings.findPreference("flash_id").isEnabled());

        CheckBoxPreference analytics = (CheckBoxPreference) settings.findPreference("analytics_id");
        // The preference's order is used as its list position for the clicks below.
        int position = analytics.getOrder();
        // The first click must set the opt-out and the second clear it, as the listener in
        // SettingsActivity turns analytics off or on from the new value.
        settings.getPreferenceScreen().onItemClick(null, null, position, 0);
        assertTrue(GoogleAnalytics.getInstance(settings).getAppOptOut());
        settings.getPreferenceScreen().onItemClick(null, null, position, 0);
        assertFalse(GoogleAnalytics.getInstance(settings).getAppOptOut());
    }
}
