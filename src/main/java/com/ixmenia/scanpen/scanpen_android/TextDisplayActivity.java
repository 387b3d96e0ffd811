/*
 * Shows a captured or picked photo, finds its text and hands both to the display view, then
 * returns to the main screen and deletes the photo when the user leaves. onCreate starts a
 * background Runnable that reads the intent extras, loads and downsamples the image, runs text
 * recognition and fills the shared fields mImgView, mImgData, mOptions and mText. The finished
 * bitmap is set on the UI thread through runOnUiThread, and hideProgressBar then either enables
 * the settings and share buttons or shows an error dialog. The buttons stay disabled until that
 * step, because mImgView is assigned on the setup thread.
 */
package com.ixmenia.scanpen.scanpen_android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.ixmenia.scanpen.scanpen_android.Camera.DisplayView;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class TextDisplayActivity extends Activity {
    private static final String TAG = "ScanpenMainActivity";
    private static final String ScreenName = "OCR Screen";
    private Uri mImageUri;
    private String mFileAddress;
    private DisplayView mImgView;
    /**
     * Raw bytes of the photo file, filled on the setup thread; when it stays null, setup falls
     * back to the content URI on newer platforms.
     */
    private byte[] mImgData;
    private SparseArray<TextBlock> mText;
    private Tracker mTracker;
    private TextRecognizer mTextRecognizer;
    private float mRotation;
    /**
     * Filled in two passes: first with the image bounds and inSampleSize, then reused by
     * makeBitmap for the full decode, so setup must fill it before makeBitmap runs.
     */
    private BitmapFactory.Options mOptions;


    /**
     * Does not call super; it starts MainActivity with CLEAR_TOP so the activities above it are
     * closed, then deletes the photo file.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(mImgView.getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mImgView.getContext().startActivity(intent);
        // On API 30 and above the photo is removed through PhotoUtils, otherwise by its plain file
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            PhotoUtils.deleteImage(mImgView.getContext(), mFileAddress);
        }else{
            deleteImage();
        }
    }

    /**
     * Any configuration change forces the screen back to portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImgView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mImgView is assigned on the setup thread, so on the first resume it may still be null;
        // the exception is only logged.
        try {
            mImgView.setEngine();
            mImgView.setUtteranceProgressListener(mListener);
        } catch (Exception e) {
            Log.v(TAG, "image view is null");

        }
    }

    private UtteranceProgressListener mListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        // Speech callbacks do not arrive on the main thread, so the highlight is cleared through
        // runOnUiThread once an utterance ends.
        @Override
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImgView.removeHighlight();
                }
            });
        }

        @Override
        public void onError(String errorMsg) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_text_display);

        // create a thread class and prep all the initial data from the intent
        Thread imgSetupThread = new Thread(new imageSetupThread());
        // The setup thread starts before the buttons are wired, so each button handler must cope
        // with work still in progress, hence both are disabled below.
        imgSetupThread.start();

        ImageButton exitImageButton = findViewById(R.id.exit_button);
        exitImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageButton settingsButton = findViewById(R.id.setting_Button_TextDisplay);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is cleared before SettingsActivity opens so it is gone when the
                // user comes back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImgView.removeHighlight();
                    }
                });
                Intent intent = new Intent(mImgView.getContext(), SettingsActivity.class);
                mImgView.getContext().startActivity(intent);
            }
        });
        // disabled until image is processed
        settingsButton.setEnabled(false);
        ImageButton shareButton = findViewById(R.id.share_button_textDisplay);
        shareButton.setOnClickListener(v -> {
            // Sharing does nothing when no text is selected; the highlight is cleared before the
            // share sheet opens.
            if (!Objects.equals(mImgView.getSelectedText(), "")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, mImgView.getSelectedText());
                sendIntent.setType("text/plain");
                this.mImgView.removeHighlight();
                startActivity(sendIntent);
            }
        });
        // disabled until image is processed
        shareButton.setEnabled(false);
    }

    /**
     * Lets outside code turn sharing on or off, for example while a selection is being made.
     */
    public void enableShare(boolean set) {
        ImageButton shareButton = findViewById(R.id.share_button_textDisplay);
        shareButton.setEnabled(set);
    }



    /**
     * Maps a stored setting to a label: "1" gives Blocks, "2" Lines, "3" Words, and any other
     * value keeps "Not Set"; a null argument throws, as a Java string switch does.
     */
    private String selectionModeString(String modeSetting) {
        String selectionModeStr = "Not Set";
        switch (modeSetting) {
            case "1":
                selectionModeStr = "Blocks";
                break;
            case "2":
                selectionModeStr = "Lines";
                break;
            case "3":
                selectionModeStr = "Words";
                break;
        }
        return selectionModeStr;
    }

    /**
     * Runs on the UI thread after mText is set. When no block was found it shows the error dialog
     * and leaves the progress bar spinning and both buttons disabled.
     */
    private void hideProgressBar() {
        if (mText.size() == 0) {
            displayErrorMessage(R.string.no_text_detected);
        } else {
            ProgressBar progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
            ImageButton settingsButton = findViewById(R.id.setting_Button_TextDisplay);
            // re-enable
            settingsButton.setEnabled(true);
            ImageButton shareButton = findViewById(R.id.share_button_textDisplay);
            // re-enable
            shareButton.setEnabled(true);
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is the OK button, which leaves the
     * screen the same way Back does, deleting the photo.
     */
    private void displayErrorMessage(int errorID) {
        Context wrappedContext = new ContextThemeWrapper(this, R.style.AlertDialogCustom);
        AlertDialog.Builder errorMessageBuilder = new AlertDialog.Builder(wrappedContext);
        errorMessageBuilder.setMessage(errorID)
                .setTitle(R.string.detection_error_title)
                .setNeutralButton(R.string.permission_error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Keeps the image's aspect ratio and fits it to the view. A 4000×3000 image (ratio 1.333) in a
     * view 1080 wide becomes 1080×810. A 3000×4000 image (ratio 0.75) in a view 1920 high becomes
     * 1440×1920. A square image takes the else branch and matches the view height.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {
        int width;
        int height;
        // sizes come from the view, so this waits until it has been laid out
        do {
            float ratioBitmap = (float) image.getWidth() / (float) image.getHeight();
            if (ratioBitmap > 1) {
                width = mImgView.getWidth();
                height = (int) (width / ratioBitmap);
            } else {
                height = mImgView.getHeight();
                width = (int) (height * ratioBitmap);
            }
            // Without a call out of the loop the compiled loop keeps the size it read first and
            // never sees the layout made on the UI thread.
            Thread.yield();
        } while (width == 0 || height == 0);

        // The final true asks for filtering, which smooths the downscaled image.
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    private Bitmap makeBitmap() {
        // mOptions still has inJustDecodeBounds set from setup; clearing it makes the decode
        // return pixels, using the inSampleSize chosen earlier.
        mOptions.inJustDecodeBounds = false;

        // if the pic was rotated, make a bitmap and rotate
        if (mRotation != 0) {
            Log.v(TAG, "makeBitmap(): rotation getting bitmap by rotate");
            // The decoded bitmap is recycled inside rotate, so only the rotated copy survives.
            return rotate(mRotation, BitmapFactory.decodeByteArray(mImgData, 0, mImgData.length, mOptions));
        } else {
            Log.v(TAG, "makeBitmap(): no rotation decoding bitmap");

            return BitmapFactory.decodeByteArray(mImgData, 0, mImgData.length, mOptions);
        }
    }

    /**
     * Returns the largest power of two that still leaves half the raw size at or above the
     * request. Raw 3000 wide by 4000 high, asked for 1080×1920: the halves are 1500×2000; 1 passes
     * and doubles to 2, then 2000/2 = 1000 is below 1920, so the result is 2 and the decode gives
     * 1500×2000.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits within the request is decoded at full size with a factor of
        // 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            try {
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            } catch (Exception e) {

            }
        }
        return inSampleSize;
    }

    /**
     * Builds the recognizer on the application context. When the vision library reports it is not
     * ready, a sticky storage-low broadcast is checked so the user learns why.
     */
    private void createTextRecognizer() {
        Context context = getApplicationContext();
        mTextRecognizer = new TextRecognizer.Builder(context).build();
        if (!mTextRecognizer.isOperational()) {
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky intent, and that intent
            // is present only while storage is low.
            boolean isLowStorage = registerReceiver(null, lowstorageFilter) != null;
            if (isLowStorage) {
                // This runs on the setup thread, which has no looper for a Toast.
                runOnUiThread(() -> Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show());
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }
    }

    /**
     * postRotate turns about the origin; createBitmap with the matrix shifts the result back into
     * view, so a 90-degree turn swaps width and height.
     */
    private Bitmap rotate(float degrees, Bitmap bitmap) {
        Log.v(TAG, "rotate(): Rotating Bitmap");
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Log.v(TAG, "rotate(): Removing old un-rotated bit map from memory");

        // The source is freed here, so callers must not use the bitmap they passed in.
        bitmap.recycle();

        return rotatedBitmap;
    }

    /**
     * Deletes by file path on older platforms. A failed delete is only printed, and a null path
     * makes File throw, which the catch swallows.
     */
    private void deleteImage() {
        try {

            File file = new File(mFileAddress);
            if (file.delete()) {
                System.out.println(file.getName() + " is deleted!");
            } else {
                System.out.println("Delete operation is failed.");
            }

        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    /**
     * Body of the setup thread: out-of-memory or a missing file sends the user back to
     * MainActivity with the OUT_OF_MEMORY_ERROR extra set to -1, while any other I/O failure is
     * rethrown unchecked.
     */
    public class imageSetupThread implements Runnable {
        @Override
        public void run() {

            try {
                imageSetup();
            } catch (OutOfMemoryError | FileNotFoundException e) {
                Log.v(TAG, "Line 227: out of memory on image set up");

                Intent intent = new Intent(mImgView.getContext(), MainActivity.class);
                intent.putExtra("OUT_OF_MEMORY_ERROR", -1);
                mImgView.getContext().startActivity(intent);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Log.v(TAG, "Line 234: Image successfully loaded");
        }

        /**
         * Both branches follow the same order: find the view, build the recognizer, read the
         * extras, load the bytes, decode and resize, detect, release the recognizer, then post the
         * bitmap to the UI thread.
         */
        private void imageSetup() throws OutOfMemoryError, IOException {
            // On API 30 and above a content URI may come with the intent and serves as a second
            // source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mImgView = findViewById(R.id.imageView);
                createTextRecognizer();
                Intent intent = getIntent();

                if (intent != null) {
                    mFileAddress = intent.getStringExtra("IMAGE_ADDRESS");
                    mRotation = intent.getFloatExtra("ROTATION", 0);
                    mImageUri = intent.getParcelableExtra("IMAGE_URI");
                    intent.getByteArrayExtra("BITMAP");
                }

                if (mFileAddress != null) {

                    try (FileInputStream fs = new FileInputStream(mFileAddress)) {
                        mImgData = IOUtils.toByteArray(fs);

                        // make this only decode the bounds of the pic and not the pic
                        mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = true;
                        // Only the bounds are read here; outWidth and outHeight feed the sample
                        // size without loading the pixels.
                        BitmapFactory.decodeFile(mFileAddress, mOptions);
                        // The view may not be laid out yet, so the screen's size stands for it.
                        mOptions.inSampleSize = calculateInSampleSize(mOptions, getResources().getDisplayMetrics().widthPixels,
                                getResources().getDisplayMetrics().heightPixels);
                    } catch (IOException e) {
                        // Other I/O errors are printed and setup goes on with whatever mImgData
                        // holds.
                        e.printStackTrace();
                        // A gallery pick names a file that is never written; its URI is read below.
                        if (e instanceof FileNotFoundException && mImageUri == null) throw e;
                    }

                }
                // If neither the file nor the URI gives data, no branch runs and the progress bar
                // keeps spinning.
                if (mImgData != null) {

                    Bitmap myBitmap;
                    // getResizedBitmap waits in a loop until the view has a size, which it can do
                    // here because this is not the UI thread.
                    myBitmap = getResizedBitmap(makeBitmap(), mImgView.getWidth(), mImgView.getHeight());

                    Frame myFrame = new Frame.Builder().setBitmap(myBitmap).build();
                    mText = mTextRecognizer.detect(myFrame);
                    // The recognizer is freed right after its single use, so detect cannot be
                    // called again on it.
                    mTextRecognizer.release();
                    mImgView.setText(mText);
                    mImgView.setBitmap(myBitmap);
                    // setImageBitmap and hideProgressBar touch views, so they run on the UI thread
                    // after mText has been set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImgView.setImageBitmap(myBitmap);
                            hideProgressBar();
                        }
                    });
                    mImgView.setUtteranceProgressListener(mListener);
                } else if (mImgData == null && mImageUri != null) {
                    // The URI branch loads the full-size image and applies neither downsampling,
                    // rotation nor resizing before detection.
                    Bitmap myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);


                    Frame myFrame = new Frame.Builder().setBitmap(myBitmap).build();

                    mText = mTextRecognizer.detect(myFrame);
                    mTextRecognizer.release();
                    mImgView.setText(mText);
                    mImgView.setBitmap(myBitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImgView.setImageBitmap(myBitmap);
                            hideProgressBar();
                        }
                    });
                    mImgView.setUtteranceProgressListener(mListener);
                }

            } else {

                // Older platforms take only a file path and rotation; a missing file always ends
                // setup through the out-of-memory path.
                mImgView = findViewById(R.id.imageView);
                createTextRecognizer();
                Intent intent = getIntent();

                if (intent != null) {
                    mFileAddress = intent.getStringExtra("IMAGE_ADDRESS");
                    mRotation = intent.getFloatExtra("ROTATION", 0);
                }

                if (mFileAddress != null) {

                    try (FileInputStream fs = new FileInputStream(mFileAddress)) {
                        mImgData = IOUtils.toByteArray(fs);

                        // make this only decode the bounds of the pic and not the pic
                        mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mFileAddress, mOptions);
                        // The view may not be laid out yet, so the screen's size stands for it.
                        mOptions.inSampleSize = calculateInSampleSize(mOptions, getResources().getDisplayMetrics().widthPixels,
                                getResources().getDisplayMetrics().heightPixels);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (e instanceof FileNotFoundException) throw e;
                    }

                }
                if (mImgData != null) {
                    Bitmap myBitmap;
                    myBitmap = getResizedBitmap(makeBitmap(), mImgView.getWidth(), mImgView.getHeight());

                    Frame myFrame = new Frame.Builder().setBitmap(myBitmap).build();
                    mText = mTextRecognizer.detect(myFrame);
                    mTextRecognizer.release();
                    mImgView.setText(mText);
                    mImgView.setBitmap(myBitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImgView.setImageBitmap(myBitmap);
                            hideProgressBar();
                        }
                    });
                    mImgView.setUtteranceProgressListener(mListener);
                }
            }
        }
    }


}
