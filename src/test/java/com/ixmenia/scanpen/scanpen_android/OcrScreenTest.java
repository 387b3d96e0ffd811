/*
 * Checks TextDisplayActivity, which reads a captured picture from an IMAGE_ADDRESS path or an
 * IMAGE_URI, runs text recognition on it, shows it in a DisplayView, and speaks or shares the text
 * that a drag selects. page draws known lines into a PNG, open starts the screen and runs queued
 * work until recognition ends or a dialog appears, and dragFirstLine turns page coordinates into
 * touches on the view. The tests then read views, dialogs, toasts, started intents and the
 * engine's last spoken text. A page without text, an unreadable picture and a missing voice each
 * lead to a dialog or back to MainActivity.
 */
package com.ixmenia.scanpen.scanpen_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.text.TextRecognizer;
import com.ixmenia.scanpen.scanpen_android.Camera.DisplayView;
import com.ixmenia.scanpen.scanpen_android.Helppers.TTSEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The density qualifier fixes the screen size that the sampling test below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class OcrScreenTest {
    /**
     * Spoken and shared text is expected to be this line with a leading space.
     */
    private static final String FIRST = "The quick brown fox";
    private static final String SECOND = "jumps over the lazy dog";

    /**
     * Draws a page with one line of words per entry and saves it where a capture would.
     */
    static File page(String... lines) throws Exception {
        // The page is 1200x800 and white, with 64-pixel black text at x 80 and baselines at 200,
        // 360 and so on, 160 apart per line.
        Bitmap page = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        paint.setAntiAlias(true);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 80, 200 + 160 * i, paint);
        }
        // This is the same Pictures folder that PhotoUtilsTest checks; the name 1000.png is fixed,
        // so each call overwrites the previous page.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claro Scanpen");
        dir.mkdirs();
        File file = new File(dir, "1000.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static TextDisplayActivity open(File file) throws Exception {
        return open(new Intent(Device.app(), TextDisplayActivity.class).putExtra("IMAGE_ADDRESS", file.getPath()));
    }

    /**
     * Opens the OCR screen and waits until it has recognised the page or shows a dialog.
     */
    static TextDisplayActivity open(Intent intent) throws Exception {
        TextDisplayActivity activity = Robolectric.buildActivity(TextDisplayActivity.class, intent).setup().get();
        // An enabled share button marks a finished recognition, and any dialog marks a failure;
        // the result of idleUntil is not checked, so tests assert on the screen afterwards.
        Device.idleUntil(() -> activity.findViewById(R.id.share_button_textDisplay).isEnabled()
                || Device.dialogTexts().size() > 0);
        return activity;
    }

    /**
     * Drags over the first line of a page made by page(), in the view's own coordinates.
     */
    static void dragFirstLine(DisplayView view) {
        // Page pixels from x 100 to 1000 at y 180 to 190 sit just above the first baseline at 200,
        // so the drag crosses the first line's letters and not the second line's, whose baseline
        // is 360.
        float[] line = {100, 180, 1000, 190};
        // The shown bitmap may be scaled from the 1200-wide page; a drawable 600 wide gives scale
        // 0.5 and points (50, 90) to (500, 95), which the image matrix then maps into view
        // coordinates.
        float scale = (float) view.getDrawable().getIntrinsicWidth() / 1200;
        for (int i = 0; i < line.length; i++) {
            line[i] *= scale;
        }
        view.getImageMatrix().mapPoints(line);
        long now = SystemClock.uptimeMillis();
        // A down, a single move to the end point and an up, all with the same time, form one
        // straight drag.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, line[0], line[1], 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, line[2], line[3], 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, line[2], line[3], 0));
    }

    /**
     * A device's recognizer that is not operational yet, as while its parts can't be downloaded.
     */
    @Implements(TextRecognizer.class)
    public static class NotOperational {
        /**
         * Always returns false, so the recognizer reports that it cannot run.
         */
        @Implementation
        protected boolean isOperational() {
            return false;
        }
    }

    /**
     * Expects the next started activity to be MainActivity with CLEAR_TOP set, ignoring any other
     * flags.
     */
    private static void assertBackToCapture(Activity activity) {
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void recognisesPageAndSpeaksDraggedLine() throws Exception {
        Device.ttsEngine(Device.ENGINE, Locale.US);
        TextDisplayActivity activity = open(page(FIRST, SECOND));

        // Once recognition ends, the progress bar is hidden and both buttons are enabled.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.setting_Button_TextDisplay).isEnabled());
        assertTrue(activity.findViewById(R.id.share_button_textDisplay).isEnabled());
        DisplayView view = activity.findViewById(R.id.imageView);
        assertNotNull(view.getDrawable());

        Device.ttsReady();
        dragFirstLine(view);
        // Reads the view's private mEngine field; only the first line is spoken, with a leading
        // space.
        TTSEngine engine = ReflectionHelpers.getField(view, "mEngine");
        assertEquals(" " + FIRST, shadowOf(engine.getTTSEngine()).getLastSpokenText());

        activity.findViewById(R.id.setting_Button_TextDisplay).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharesSelectedTextOnly() throws Exception {
        Device.ttsEngine(Device.ENGINE, Locale.US);
        TextDisplayActivity activity = open(page(FIRST, SECOND));
        Device.ttsReady();
        View share = activity.findViewById(R.id.share_button_textDisplay);
        // Checks that the share button lies inside the screen's width at this density.
        assertTrue(Device.withinScreenWidth(share));
        share.performClick();
        // With nothing selected, pressing share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dragFirstLine(activity.findViewById(R.id.imageView));
        share.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is the dragged line, the same string that was spoken.
        assertEquals(" " + FIRST, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = NotOperational.class, instrumentedPackages = "com.google.android.gms.vision")
    public void lowStorageIsToldWhileThePageOpens() throws Exception {
        // A sticky broadcast is also delivered to receivers registered after it was sent, so the
        // screen gets it while opening.
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        TextDisplayActivity activity = open(page(FIRST));

        assertEquals(activity.getString(R.string.low_storage_error), ShadowToast.getTextOfLatestToast());
        // Even with the recognizer not operational, the page opens and share is enabled.
        assertTrue(activity.findViewById(R.id.share_button_textDisplay).isEnabled());
    }

    @Test
    public void largePictureIsSampledBeforeTheViewIsLaidOut() throws Exception {
        // A blank 2000x3000 picture is written to the cache directory rather than to the capture
        // folder.
        Bitmap photo = Bitmap.createBitmap(2000, 3000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        File file = new File(Device.app().getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only create() runs, so the view has not been laid out when the sample size is chosen.
        ActivityController<TextDisplayActivity> screen = Robolectric.buildActivity(TextDisplayActivity.class,
                new Intent(Device.app(), TextDisplayActivity.class).putExtra("IMAGE_ADDRESS", file.getPath())).create();

        // The screen is 960x1410 pixels, so half of 2000x3000 still covers it and a quarter does not.
        assertTrue(Device.idleUntil(() -> {
            // mOptions is a private field read by reflection; it may be null before the decode
            // options exist, hence the null check.
            BitmapFactory.Options options = ReflectionHelpers.getField(screen.get(), "mOptions");
            return options != null && options.inSampleSize == 2;
        }));
        // Finishing the lifecycle lets the blank picture go through recognition, which ends in a
        // dialog.
        screen.start().resume().visible();
        assertTrue(Device.idleUntil(() -> Device.dialogTexts().size() > 0));
    }

    @Test
    public void voiceFailureOffersAnotherEngine() throws Exception {
        // No speech engine is registered in this test, so speaking the dragged line fails with the
        // no-voice error.
        TextDisplayActivity activity = open(page(FIRST));
        dragFirstLine(activity.findViewById(R.id.imageView));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.voice_error_novoice), Device.message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageWithoutTextShowsDialogThatGoesBack() throws Exception {
        // page() with no lines gives a blank page.
        TextDisplayActivity activity = open(page());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_text_detected), Device.message(dialog));
        // The progress bar stays visible and share stays disabled because recognition found
        // nothing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(activity.findViewById(R.id.share_button_textDisplay).isEnabled());
        // The neutral button returns to the capture screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Device.idle();
        assertBackToCapture(activity);
    }

    @Test
    public void exitGoesBackAndDeletesThePicture() throws Exception {
        File picture = page(FIRST);
        TextDisplayActivity activity = open(picture);
        // Exit is expected to delete both the file and its media store row, matched by file name.
        activity.findViewById(R.id.exit_button).performClick();

        assertBackToCapture(activity);
        assertFalse(picture.exists());
        assertArrayEquals(new String[]{picture.getName()},
                shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs());
    }

    @Test
    @Config(shadows = Device.PickedPicture.class)
    public void unreadablePictureGoesBackWithMemoryError() throws Exception {
        // The URI names a cache file that is never written.
        Intent intent = new Intent(Device.app(), TextDisplayActivity.class)
                .putExtra("IMAGE_URI", Uri.fromFile(new File(Device.app().getCacheDir(), "gone.jpg")));
        TextDisplayActivity activity = Robolectric.buildActivity(TextDisplayActivity.class, intent).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it below.
        Device.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // -1 is the extra that makes MainActivity show its memory error, as MainActivityTest
        // checks.
        assertEquals(-1, back.getIntExtra("OUT_OF_MEMORY_ERROR", 0));
    }

    @Test
    public void sampleSizeAndFitToView() throws Exception {
        // Started with no extras, only to reach the two helper methods on a laid-out screen.
        TextDisplayActivity activity = Robolectric.buildActivity(TextDisplayActivity.class).setup().get();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A sample size of 4 decodes 4000x3000 as 1000x750, with both sides at least 500, whereas
        // 8 would give 500x375; asking for the full size gives 1.
        assertEquals(4, activity.calculateInSampleSize(options, 500, 500));
        assertEquals(1, activity.calculateInSampleSize(options, 4000, 3000));

        View view = activity.findViewById(R.id.imageView);
        // The result fits the view while keeping the 2:1 ratio: the landscape bitmap takes the
        // view's width, and the portrait one takes its height.
        Bitmap landscape = activity.getResizedBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 0, 0);
        assertEquals(view.getWidth(), landscape.getWidth());
        assertEquals(view.getWidth() / 2, landscape.getHeight());
        Bitmap portrait = activity.getResizedBitmap(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888), 0, 0);
        assertEquals(view.getHeight(), portrait.getHeight());
        assertEquals(view.getHeight() / 2, portrait.getWidth());
    }
}
