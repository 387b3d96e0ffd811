package com.ixmenia.scanpen.scanpen_android.Camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;

import com.ixmenia.scanpen.scanpen_android.Helppers.Global_Strings;
import com.ixmenia.scanpen.scanpen_android.Helppers.TTSEngine;
import com.ixmenia.scanpen.scanpen_android.R;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import java.util.List;
import java.util.Objects;

/**
 * Image view that shows a captured bitmap, lets the user drag a rectangle over it, highlights the
 * detected text the rectangle touches and speaks that text. Of the surface callbacks, only
 * surfaceDestroyed does anything; it releases the engine and bitmaps.
 */
public class DisplayView extends AppCompatImageView implements SurfaceHolder.Callback {
    /**
     * TAG helps android to identify the source of output from this class.
     */
    private String TAG = "DisplayView";

    /**
     * Field for the current drawn on image.
     */
    private Bitmap mBitmapCurrent;

    /**
     * Field for the original bitmap.
     */
    private Bitmap mBitmap;

    /**
     * Field handles the boolean value of when highlight box should be drawn.
     */
    private boolean mDrawHighlightBox;

    /**
     * Field to draw and manipulate bitmap.
     */
    private Canvas mCanvas;

    /**
     * Rectangle object that is drawn by user.
     */
    private Rect mHighlightRectangle;

    /**
     * Paint object used to draw rectangle object by user.
     */
    private Paint mPaint;

    /**
     * Field holds the text data that text to voice will speak.
     */
    private String mSpeakText = "";

    /**
     * Context of the Activity using DisplayView.
     */
    private Context mContext;

    /**
     * Holder for the detected text.
     */
    private SparseArray<TextBlock> mText;

    /**
     * Reference to engine.
     */
    private TTSEngine mEngine;

    /**
     * boolean to handle when to do selection.
     */
    private boolean mLoaded;

    /**
     * TextBlock holder to handle sorting.
     */
    SparseArray<TextBlock> sortBlock;

    /**
     * Constructor for a DisplayView.
     *
     * @param context Activity that the DisplayView was called from.
     * @param attrs   Set of attribute for DisplayView.
     */
    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Context from Activity
        mContext = context;
        // Rectangle Object used for selection.
        mHighlightRectangle = new Rect();
        // Paint held.
        mPaint = new Paint();
        // Stroke style draws only the outline of shapes.
        mPaint.setStyle(Paint.Style.STROKE);
        setPaintColour(mPaint, "highlight_box_colour_list", "7");

        mPaint.setStrokeWidth(10.0f);
        mPaint.setAlpha(40);
        // Set to false at start up.
        mLoaded = false;

        if (mEngine == null) {
            this.mEngine = ((Global_Strings) context.getApplicationContext()).getEngine(false);
        }

    }

    /**
     * Returns the selected text.
     * @return current text that has been selected.
     */
    public String getSelectedText() {
        if (!(Objects.equals(mSpeakText, ""))) {
            return mSpeakText;
        }
        return mSpeakText;
    }

    /**
     * Grabs the engine again from the application.
     */
    public void setEngine() {
        // Fetches the engine again, for example after close() has shut down the previous one.
        mEngine = ((Global_Strings) mContext.getApplicationContext()).getEngine(false);
    }


    /**
     * Handles touch events that the user selects on the screen.
     *
     * @param event MotionEvent that has current action of current touch.
     * @return boolean for system to handle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
            // Only do stuff if the bitmap has been loaded.
            if (mLoaded) {
                // What type of action the user has preformed.
                int action = event.getActionMasked();
                // Get the Image matrix that hold the image view.
                Matrix matrix = new Matrix();
                // Inverting the image matrix maps view touch coordinates into bitmap pixel
                // coordinates. The rectangle and the text bounding boxes are compared in bitmap
                // space, so scaling or centering of the image would misplace the selection without
                // this.
                this.getImageMatrix().invert(matrix);

                switch (action) {
                    // Case to remove old selection.
                    case (MotionEvent.ACTION_DOWN):
                        // Repaint the clean bitmap first, then empty the rectangle and rerun
                        // selection, which resets mSpeakText before the new drag begins.
                        removeHighlight();
                        removeAll();
                        // Set values for new rectangle draw.
                        float[] touch = {event.getX(), event.getY()};
                        matrix.mapPoints(touch);
                        mHighlightRectangle.left = (int) touch[0];
                        mHighlightRectangle.top = (int) touch[1];
                        // Touching again cuts off any selection still being spoken.
                        mEngine.StopSpeech();
                        mDrawHighlightBox = true;
                        break;
                    // Draws the rectangle on the bitmap after calculations.
                    case (MotionEvent.ACTION_MOVE):
                        // Draw below the selection.
                        mCanvas.drawBitmap(mBitmap, 0, 0, null);
                        // The canvas was just repainted from the original, so only the latest box
                        // frame is visible while dragging.
                        float[] touch2 = {event.getX(), event.getY()};
                        matrix.mapPoints(touch2);
                        mHighlightRectangle.right = (int) touch2[0];
                        mHighlightRectangle.bottom = (int) touch2[1];
                        drawBoxs();
                        break;
                    // Leave highlight on image and initiate speech.
                    case (MotionEvent.ACTION_UP):
                        // Draw below the selection.
                        mCanvas.drawBitmap(mBitmap, 0, 0, null);
                        // Stop drawing the rectangle.
                        mDrawHighlightBox = false;
                        // The flag is cleared before drawBoxs, so on release only the text
                        // highlights stay and the box outline is not drawn.
                        float[] touch3 = {event.getX(), event.getY()};
                        matrix.mapPoints(touch3);
                        mHighlightRectangle.right = (int) touch3[0];
                        mHighlightRectangle.bottom = (int) touch3[1];
                        drawBoxs();
                        try {
                            startSpeech();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        } catch (NullPointerException exc) {
            // Ignored while the view is not fully set up.
        }
        // Returning true even when nothing is loaded keeps this view receiving the MOVE and UP
        // events of the gesture.
        return true;
    }


    /**
     * Starts the speech that is in the Engine instantiated upon creation of DisplayView.
     *
     * @throws InterruptedException
     */
    public synchronized void startSpeech() throws InterruptedException {
        // Checks to make sure that text selection was correct.
        if (mSpeakText != "") {
            Log.v(TAG, "Text being spoken: " + mSpeakText);
            mEngine.setSpeakText(mSpeakText);
            SharedPreferences settings;
            settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Retrieve speed from settings.
            String speed = settings.getString("speech_rate_list", "3");
            // parseInt throws NumberFormatException if the stored rate is not a whole number.
            mEngine.setVoiceSpeed(Integer.parseInt(speed));
            // Create a dialog if error occurs.
            boolean spoke = mEngine.speak();
            if (!spoke) {
                Log.d(TAG, "startSpeech line 120: could not set voice selected Voice");
                removeAll();
                // The dialog cannot be dismissed by tapping outside it; the user must choose a
                // button.
                new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom))
                        .setMessage(R.string.voice_error_novoice)
                        .setTitle(R.string.voice_error_title)
                        .setNegativeButton(R.string.permission_error_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.change_engine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent();
                                // Opens the system text-to-speech settings so another engine or
                                // voice can be chosen.
                                i.setAction("com.android.settings.TTS_SETTINGS");
                                mContext.startActivity(i);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }


    /**
     * Draws the rectangles that the user is pressing and dragging on the screen.
     */
    public synchronized void drawBoxs() {
        // The box outline is drawn before the text highlights. setImageBitmap then shows the
        // changed copy.
        if (mDrawHighlightBox) {
            mCanvas.drawRect(mHighlightRectangle, mPaint);
        }
        // Highlight of words.
        selectText(mCanvas);
        setImageBitmap(mBitmapCurrent);
    }

    /**
     * Remove all drawings on screen.
     */
    public void removeHighlight() {
        mCanvas.drawBitmap(mBitmap, 0, 0, null);
        setImageBitmap(mBitmapCurrent);

    }

    /**
     * gets rid of all highlighted area of screen.
     */
    private void removeAll() {
        mHighlightRectangle.setEmpty();
        selectText(mCanvas);
        setImageBitmap(mBitmapCurrent);
    }

    /**
     * Sets the detected text.
     *
     * @param t text SparseArray of current text being looked at.
     */
    public void setText(SparseArray<TextBlock> t) {
        // Sorting happens in place on the array passed in, so the caller's array is reordered too.
        mText = sortBlocks(t);
    }


    /**
     * sort the collection of textblocks and return sorted collection
     *
     * @param blocks textblock given by google vision
     * @return sorted SparseArray of TextBlocks.
     */
    private SparseArray<TextBlock> sortBlocks(SparseArray<TextBlock> blocks) throws ArrayIndexOutOfBoundsException {
        // quickSort reads an element at once, so an empty array is returned unsorted.
        if (blocks.size() != 0) {
            sortBlock = blocks;
            quickSort(0, blocks.size() - 1);
            blocks = sortBlock;
        }

        return blocks;
    }

    /**
     * Compares items and sorts them accordingly through the use of quickSort.
     *
     * @param low  start of collection to sort
     * @param high end of collection to sort
     */
    private void quickSort(int low, int high) {
        // The pivot is the middle element's top edge, so blocks end up ordered top to bottom by
        // bounding box; left to right position is ignored and equal tops keep no fixed order.
        // Example: low 2, high 7 gives pivot index (5 / 2) + 2 = 4.
        int top = sortBlock.valueAt((((high - low) / 2) + low)).getBoundingBox().top;
        int i = low, j = high;
        // Hoare-style partition. The inner scans stop at the pivot value at worst, so i and j stay
        // inside low..high.
        while (i <= j) {
            while (sortBlock.valueAt(i).getBoundingBox().top < top) {
                i++;
            }

            while (sortBlock.valueAt(j).getBoundingBox().top > top) {
                j--;
            }

            if (i <= j) {
                exchangeBlocks(i, j);

                i++;
                j--;
            }
        }
        if (low < j)
            quickSort(low, j);

        if (i < high)
            quickSort(i, high);
    }

    /**
     * Switches places thought the use of sortBlock SparseArray.
     *
     * @param i index of first swap
     * @param j index of second swap
     */
    private void exchangeBlocks(int i, int j) {
        // Only values are swapped; keys stay at their indexes. After sorting, a key no longer maps
        // to the block it had, so read the array by index, not by key.
        TextBlock temp = sortBlock.valueAt(i);
        sortBlock.setValueAt(i, sortBlock.valueAt(j));
        sortBlock.setValueAt(j, temp);
    }

    /**
     * sets the bitmap to draw on.
     *
     * @param bitmap source bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Drawing goes onto a mutable copy so the untouched mBitmap can be painted back to erase
        // old boxes and highlights. mLoaded is set last so touches are handled only once the
        // canvas exists.
        mBitmapCurrent = bitmap.copy(bitmap.getConfig(), true);
        mCanvas = new Canvas(mBitmapCurrent);
        mLoaded = true;
    }

    /**
     * Passes the progress listener on to the engine.
     *
     * @param listener progress listener for the speech.
     */
    public void setUtteranceProgressListener(UtteranceProgressListener listener) {
        mEngine.setProgressListener(listener);
    }


    /**
     * Called to check if a word should or should not be checked for punctuation.
     *
     * @param string Current token being read in.
     * @return boolean of if token is a month or day of the week.
     */
    private boolean wordCheck(String string) {
        String tempString = string.toUpperCase();
        switch (tempString) {
            // Days.
            case "SUNDAY":
            case "MONDAY":
            case "TUESDAY":
            case "WEDNESDAY":
            case "THURSDAY":
            case "FRIDAY":
            case "SATURDAY":
                // Months.
            case "JANUARY":
            case "FEBRUARY":
            case "MARCH":
            case "APRIL":
            case "MAY":
            case "JUNE":
            case "JULY":
            case "AUGUST":
            case "SEPTEMBER":
            case "OCTOBER":
            case "NOVEMBER":
            case "DECEMBER":
                // False means the word is a day or month name and must not trigger an inserted
                // period.
                return false;
        }
        return true;
    }

    /**
     * Check if the charater is not a punctuation mark.
     *
     * @param c character that is being checked for punctuation.
     * @return boolean if the character is not a punctuation mark.
     */
    private boolean notPunct(Character c) {
        return c != '!' && c != '?' && c != '-' && c != '.';
    }

    /**
     * Attempt to highlight the selected words that are collided with rectangle object.
     *
     * @param canvas current canvas with bitmap to draw on.
     */
    private void selectText(Canvas canvas) {
        // The spoken text is rebuilt from scratch on every call. Each piece is prefixed by a
        // space, so the result starts with a space.
        mSpeakText = "";
        Paint highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        setPaintColour(highlightPaint, "highlight_colour_list", "5");
        // mPaint gets its colour again from the preference on every selection, so a colour change
        // in settings shows without recreating the view.
        setPaintColour(mPaint, "highlight_box_colour_list", "7");
        // setColor in setPaintColour replaces the alpha as well, so the alpha must be set after
        // the colour. The same applies to the constructor's setAlpha after setPaintColour.
        highlightPaint.setAlpha(40);
        mPaint.setAlpha(40);
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // retrieve selection mode stored in settings.
        String mode = settings.getString("selection_mode_list", "2");
        // Loop through text in SparseArray.

        for (int i = 0; i < mText.size(); i++) {
            TextBlock item = mText.valueAt(i);

            // A drag up or left leaves right < left or bottom < top, which Rect.intersects treats
            // as touching nothing; normalising fixes that.
            Rect tempRec = collisionRectangle(mHighlightRectangle);
            // Mode of the selection.

            if (mode.equals("2") || mode.equals("3")) {
                List<? extends Text> textLines = item.getComponents();
                for (int j = 0; j < textLines.size(); j++) {
                    Text line = textLines.get(j);
                    if (mode.equals("3")) {
                        List<? extends Text> lineWords = line.getComponents();

                        for (int k = 0; k < lineWords.size(); k++) {
                            Text word = lineWords.get(k);
                            if (Rect.intersects(tempRec, word.getBoundingBox())) {
                                mSpeakText += " ";
                                mSpeakText += word.getValue();
                                canvas.drawRect(word.getBoundingBox(), highlightPaint);
                            }
                        }
                    } else {
                        if (Rect.intersects(tempRec, line.getBoundingBox())) {
                            // Sentence break: if a selected line starts with a capital, text is
                            // already collected and it doesn't end in ! ? - or ., a period is
                            // added first. Example: " the end" then "Next line" gives " the end.
                            // Next line".
                            if (Character.isUpperCase(line.getValue().charAt(0))) {
                                // Greater than 1 because of the leading space; a single space
                                // means nothing has been added yet.
                                if (mSpeakText.length() > 1) {
                                    if (notPunct(mSpeakText.charAt(mSpeakText.length() - 1))) {
                                        // Lines opening with a day or month name get no period,
                                        // since those are capitalised mid-sentence.
                                        if (wordCheck(line.getValue().split(" ")[0])) {
                                            mSpeakText += ".";
                                        }
                                    }
                                }
                            }
                            mSpeakText += " ";
                            mSpeakText += line.getValue();
                            canvas.drawRect(line.getBoundingBox(), highlightPaint);
                        }
                    }
                }
                // Line and word modes are done for this block; the block-level test below is only
                // for the other modes.
                continue;
            }
            if (Rect.intersects(tempRec, item.getBoundingBox())) {
                if (Character.isUpperCase(item.getValue().charAt(0))) {
                    if (mSpeakText.length() > 1) {
                        if (notPunct(mSpeakText.charAt(mSpeakText.length() - 1))) {
                            if (wordCheck(item.getValue().split(" ")[0])) {
                                mSpeakText += ".";
                            }
                        }
                    }
                }

                mSpeakText += " ";
                mSpeakText += item.getValue();
                canvas.drawRect(item.getBoundingBox(), highlightPaint);
            }
        }
    }

    /**
     * Removes any possibility of incorrect rectangle collision.
     *
     * @param firstrec Creates a rectangle that needs to be corrected for rotation and/or direction.
     * @return rectangle with left/top as the minimum and right/bottom as the maximum coordinates.
     */
    private Rect collisionRectangle(Rect firstrec) {
        Rect results = new Rect();
        int first_x = firstrec.left;
        int second_x = firstrec.right;
        int first_y = firstrec.top;
        int second_y = firstrec.bottom;

        // Example: a drag from (300, 200) to (100, 50) gives left 100, top 50, right 300, bottom
        // 200.
        results.left = Math.min(first_x, second_x);
        results.right = Math.max(first_x, second_x);
        results.top = Math.min(first_y, second_y);
        results.bottom = Math.max(first_y, second_y);

        return results;
    }

    /**
     * Calls when a surface has been changed. Unused.
     *
     * @param surfaceHolder Holder.
     * @param format        format
     * @param width         width
     * @param height        height
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Calls when a surface has been created. Unused.
     *
     * @param surfaceHolder Holder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    /**
     * Calls when a surface has been destroyed.
     *
     * @param surfaceHolder Holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releases the engine and both bitmaps. Afterwards, setBitmap and setEngine must be called
        // again before the view is used.
        close();
    }

    /**
     * Closes the engine and recycles the bitmaps.
     */
    public void close() {
        if (mEngine != null) {
            mEngine.close();
        }
        if (mBitmap != null) {
            // mBitmap is the caller's bitmap itself, not a copy, so the caller's bitmap is
            // recycled too.
            mBitmap.recycle();
        }
        if (mBitmapCurrent != null) {
            mBitmapCurrent.recycle();
        }
    }

    /**
     * Stops the engine that is to ready text to voice.
     */
    public void pause() {
        if (mEngine != null) {
            mEngine.StopSpeech();
        }
    }

    /**
     * Uses shared preferences to retrieve what user wants the color of the text selection to be.
     */
    private void setPaintColour(Paint p, String setting, String flag) {

        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String colour = settings.getString(setting, flag);

        // Values "1" to "7" pick a colour; any other value leaves the paint's colour as it was.
        switch (colour) {
            case "1":
                p.setColor(Color.RED);
                break;
            case "2":
                p.setColor(Color.YELLOW);
                break;
            case "3":
                p.setColor(Color.HSVToColor(new float[]{315, 100, 100}));
                break;
            case "4":
                p.setColor(Color.GREEN);
                break;
            case "5":
                p.setColor(Color.HSVToColor(new float[]{39, 100, 100}));
                break;
            case "6":
                p.setColor(Color.HSVToColor(new float[]{275, 100, 100}));
                break;
            case "7":
                p.setColor(Color.BLUE);
                break;
        }
    }
}
