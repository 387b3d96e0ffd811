/*
 * Robolectric tests of DisplayView over a white 400 by 300 page. Each test lays synthetic
 * recognised text on the page and writes the selection or colour preferences. It then sends touch
 * events to the view and checks either getSelectedText or pixels of the shown bitmap.
 */
package com.ixmenia.scanpen.scanpen_android.Camera;

import static com.google.android.gms.vision.text.Blocks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.vision.text.TextBlock;
import com.ixmenia.scanpen.scanpen_android.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DisplayViewTest {
    private DisplayView view;

    @Before
    public void setUp() {
        // ttsReady acts on the most recent TextToSpeech instance, so the engine is installed
        // before the view is built and reported ready only after it.
        Device.ttsEngine(Device.ENGINE, Locale.US);
        view = new DisplayView(Device.app(), null);
        Device.ttsReady();
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // pixel() reads back the drawable's bitmap, which the colour test expects to carry the
        // highlight after a drag.
        view.setBitmap(page);
        view.setImageBitmap(page);
        view.layout(0, 0, 400, 300);
    }

    /**
     * A block of one line per value, each line 40 pixels high, starting at top, each word 60
     * pixels wide.
     */
    private static TextBlock block(int top, String... lines) {
        TextBlock[] lineBlocks = new TextBlock[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i].split(" ");
            TextBlock[] wordBlocks = new TextBlock[words.length];
            int y = top + 40 * i;
            for (int j = 0; j < words.length; j++) {
                wordBlocks[j] = text(words[j], new Rect(10 + 70 * j, y, 70 + 70 * j, y + 30));
            }
            lineBlocks[i] = text(lines[i], new Rect(10, y, 10 + 70 * words.length, y + 30), wordBlocks);
        }
        // A block is as wide as the page margins allow and 40 pixels a line, so block(20, two
        // lines) covers y 20 to 100.
        return text(String.join("\n", lines), new Rect(10, top, 390, top + 40 * lines.length), lineBlocks);
    }

    private void show(TextBlock... blocks) {
        SparseArray<TextBlock> text = new SparseArray<>();
        for (int i = 0; i < blocks.length; i++) {
            // Keys follow the argument order, not the page order; the first test passes blocks out
            // of vertical order.
            text.append(i, blocks[i]);
        }
        view.setText(text);
    }

    private void drag(int fromX, int fromY, int toX, int toY, boolean release) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        // Without ACTION_UP the drag is still in progress, which the colour test uses to read
        // pixels mid-selection.
        if (release) {
            view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
        }
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString(key, value).commit();
    }

    private int pixel(int x, int y) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void selectsBlocksLinesOrWordsTopToBottom() {
        show(block(200, "last block"), block(20, "first line", "second line"), block(120, "middle"));

        // Mode "1": the drag covers the whole page and the blocks come out by top, 20, 120 then
        // 200, whatever their order in show().
        setting("selection_mode_list", "1");
        drag(380, 290, 20, 10, true);
        assertEquals(" first line\nsecond line middle last block", view.getSelectedText());

        // Mode "2": y 65 to 70 lies inside the second line only (y 60 to 90).
        setting("selection_mode_list", "2");
        drag(20, 65, 300, 70, true);
        assertEquals(" second line", view.getSelectedText());

        // Mode "3": x 100 to 120 touches only each line's second word (x 80 to 140) on both lines
        // between y 25 and 70.
        setting("selection_mode_list", "3");
        drag(100, 25, 120, 70, true);
        assertEquals(" line line", view.getSelectedText());
    }

    @Test
    public void periodGoesBeforeCapitalisedLineButNotDayOrMonth() {
        setting("selection_mode_list", "2");
        show(block(20, "the end", "Next line", "Monday came", "it ended.", "Then more"));
        // The drag spans all five lines, y 20 to 220; a period is expected only after "the end",
        // before the capitalised "Next".
        drag(20, 25, 300, 220, true);
        assertEquals(" the end. Next line Monday came it ended. Then more", view.getSelectedText());
    }

    @Test
    public void highlightsInTheColoursFromSettings() {
        show(block(20, "some words"));
        setting("highlight_colour_list", "1");
        setting("highlight_box_colour_list", "4");
        drag(20, 10, 300, 100, false);

        // The box is a faint green, through which the white page shows.
        int box = pixel(300, 100);
        assertTrue(Color.green(box) > Color.red(box) + 20 && Color.red(box) == Color.blue(box) && Color.red(box) > 200);
        // (40, 30) lies inside the word "some" (x 10 to 70, y 20 to 50), so it takes the highlight
        // colour.
        int highlight = pixel(40, 30);
        assertTrue(Color.red(highlight) > Color.green(highlight) + 20 && Color.green(highlight) == Color.blue(highlight));
        // (200, 250) is below the drag's end at y 100 and below the text, so the page stays white
        // there.
        assertEquals(Color.WHITE, pixel(200, 250));
    }
}
