package com.ixmenia.scanpen.scanpen_android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmenia.scanpen.scanpen_android.Camera.CameraSourcePreview;
import com.ixmenia.scanpen.scanpen_android.Helppers.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, for the tests and the start: what a user grants, free
 * storage, a back camera and its preview surface, a text-to-speech engine, and a running main
 * looper.
 */
public class Device {
    public static final String ENGINE = "com.samsung.SMT";

    /**
     * A device with everything the app asks for, the launcher activity started through the launch
     * intent, its preview surface made and the text-to-speech engine ready.
     */
    public static Activity launch() throws ClassNotFoundException {
        grantPermissions();
        freeStorage(1024);
        backCamera();
        ttsEngine(ENGINE, Locale.US);
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        surfaceCreated(activity);
        ttsReady();
        return activity;
    }

    /**
     * The splash screen keeps its state in statics, which outlive a test in the same sandbox.
     */
    public static void freshStart() throws ClassNotFoundException {
        Class<?> engineCases = Class.forName(SplashScreen.class.getName() + "$EngineCases");
        ReflectionHelpers.setStaticField(SplashScreen.class, "engineLoaded", engineCases.getEnumConstants()[0]);
        ReflectionHelpers.setStaticField(SplashScreen.class, "permissionsLoaded", false);
        ReflectionHelpers.setStaticField(SplashScreen.class, "storageFree", false);
        ReflectionHelpers.setStaticField(SplashScreen.class, "startingSettings", false);
        ReflectionHelpers.setStaticField(SplashScreen.class, "splashDialog", null);
    }

    /**
     * The device's media store decodes the picked picture; Robolectric's gives a blank one.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class PickedPicture {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    public static void freeStorage(int megabytes) {
        int blocks = megabytes * (1048576 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    public static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Installs a text-to-speech engine as the default one, offering the given voices.
     */
    public static void ttsEngine(String engine, Locale... voices) {
        ComponentName service = new ComponentName(engine, engine + ".TtsService");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForService(service, filter);
        Settings.Secure.putString(app().getContentResolver(), "tts_default_synth", engine);
        for (Locale locale : voices) {
            ShadowTextToSpeech.addVoice(new Voice(locale.toString(), locale,
                    Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        }
    }

    /**
     * The engine's service reports that it is ready, as a device's would.
     */
    public static void ttsReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        idle();
    }

    /**
     * The capture screen's preview surface comes into being.
     */
    public static void surfaceCreated(Activity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Whether the view, laid out, lies whole within its window's width.
     */
    public static boolean withinScreenWidth(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The texts of each dialog that is showing, one list a dialog.
     */
    public static List<List<String>> dialogTexts() {
        List<List<String>> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                dialogs.add(texts);
            }
        }
        return dialogs;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
