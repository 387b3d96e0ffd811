/*
 * Runs the camera capture screen. On creation it checks Google Play services, then the camera,
 * storage and internet permissions in that order, and acts only on the first check that fails. The
 * camera source is built as soon as camera access is held. Permission results come back through
 * onRequestPermissionsResult, which either recreates the activity or relaunches the app's launch
 * intent so the same checks run again. The capture button and the gallery picker both end by
 * starting TextDisplayActivity with an image path and a rotation. The camera source is shared
 * state: createCameraSource builds it, onResume starts it, onPause stops it, and the
 * flash-preference listener and the click handlers also use it.
 */
package com.ixmenia.scanpen.scanpen_android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;

import com.ixmenia.scanpen.scanpen_android.Camera.CameraSource;
import com.ixmenia.scanpen.scanpen_android.Camera.CameraSourcePreview;
import com.ixmenia.scanpen.scanpen_android.Helppers.Global_Strings;
import com.ixmenia.scanpen.scanpen_android.Helppers.SplashScreen;
import com.ixmenia.scanpen.scanpen_android.Helppers.TTSEngine;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    private static final String TAG = "ScanpenMainActivity";

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;
    private static final String ScreenName = "Capture Screen";
    /**
     * Request code sent with the gallery picker intent; onActivityResult matches it to handle the
     * picked image.
     */
    public static final int RESULT_GALLERY = 0;

    // Permission request codes need to be < 256
    private static final int RESULT_ANDROID13_PERMISSION = 4;
    /**
     * These three codes tell onRequestPermissionsResult which request a result belongs to. A
     * granted camera result moves on to the storage check.
     */
    private static final int MY_PERMISSIONS_CAMERA = 1;
    private static final int MY_PERMISSIONS_STORAGE = 2;
    private static final int MY_PERMISSIONS_INTERNET = 3;
    /**
     * Lets the anonymous listeners and lambdas reach this activity and its application context.
     */
    private Activity mAct;
    /**
     * Null until createCameraSource runs, which needs camera permission. It is set back to null if
     * the preview fails to start, so every user of this field has to allow for null.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private Tracker mTracker;

    public static final String UseFlash = "UseFlash";
    public static final String AutoFocus = "AutoFocus";
    /**
     * Obtained from the application object in onCreate and closed in onDestroy.
     */
    private TTSEngine mEngine;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener with no other reference could be collected and stop receiving changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mFlashChanged;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        mAct = this;

        setContentView(R.layout.activity_main);

        mPreview = findViewById(R.id.preview);
        // The splash screen is shown before the permission checks, which report their progress to
        // it as each one passes.
        SplashScreen.showSplashScreen(this);
        mEngine = ((Global_Strings) getApplicationContext()).getEngine(false);

        // Each check is nested inside the previous one, so only the first failure acts. Without
        // Play services the error dialog is shown. Otherwise a missing camera, then storage, then
        // internet permission is requested. Only when all three are held does the free-space check
        // run.
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (rc == ConnectionResult.SUCCESS) {
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Preview Camera");
                // The camera source is created as soon as camera access is held, before the
                // storage and internet checks, so onResume can start the preview while the later
                // permissions are still pending.
                createCameraSource(true);
                if (ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                        SplashScreen.permissionsLoaded();
                        if (checkStorage()) {
                            SplashScreen.storageFree();
                            // A launch intent carrying -1 under this key shows the memory error
                            // dialog. A missing extra reads as the default 0, so no dialog
                            // appears.
                            if (getIntent().getIntExtra("OUT_OF_MEMORY_ERROR", 0) == -1) {
                                displayErrorMessage(R.string.memory_error_nospace, R.string.memory_error_title);
                                Log.w(TAG, "Line 70: Memory Error");
                            }
                        } else {
                            // Fewer than 50 MB free on external storage shows the storage error
                            // dialog instead.
                            displayErrorMessage(R.string.storage_error_nospace, R.string.storage_error_title);
                            Log.w(TAG, "Line 74: Storage Error");
                        }
                    } else {
                        requestInternetPermission();
                    }
                } else {
                    requestWriteStoragePermission();
                }
            } else {
                requestCameraPermission();
            }
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, rc, RC_HANDLE_GMS).show();
        }

        ImageButton settingsButton = findViewById(R.id.settings_Button);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashScreen.setStartingSettings(true);

                // Save the camera's current state. There is no camera source while camera
                // permission is missing.
                ((Global_Strings) (mAct.getApplicationContext())).setCameraAvailable(mCameraSource != null && mCameraSource.flashSupported());
                // Show the preferences, let the user make changes
                Intent intent = new Intent(mPreview.getContext(), SettingsActivity.class);
                mPreview.getContext().startActivity(intent);
            }
        });

        ImageButton cameraRollButton = findViewById(R.id.camera_roll_button);

        cameraRollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_PICK over external images opens a gallery chooser. The chosen image's URI
                // arrives in onActivityResult under RESULT_GALLERY.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, RESULT_GALLERY);
            }
        });

        captureSetup(findViewById(R.id.capture_button), this,
                ((Global_Strings) getApplicationContext()).getAnalyticsActive(), this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Reacts only to the flash_id key and pushes the flash setting read back from the
        // application object to the running camera, as ON or OFF.
        mFlashChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                if (key.equals("flash_id")) {
                    mCameraSource.setFlashMode(((Global_Strings) (mAct.getApplicationContext())).getFlash() ? Camera.Parameters.FLASH_MODE_ON :
                            Camera.Parameters.FLASH_MODE_OFF);
                    Log.v("MainActivity","Flash Mode Changed = "+
                            ((Global_Strings)(mAct.getApplicationContext())).getFlash());
                }
            }
        };
        sharedPref.registerOnSharedPreferenceChangeListener(mFlashChanged);
    }

    // returns true if everything is ok.
    private boolean checkStorage() {
        boolean retval = false;
        //check the filesystem.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        long megAvailable = bytesAvailable / 1048576;
        Log.w(TAG, "Line 104: " + Long.toString(megAvailable) + "MB available to app");

        if (megAvailable >= 50) {
            //Storage sufficient
            retval = true;
        }


        return retval;

    }

    /**
     * Saves the picture taken by the camera and opens it for text recognition.
     */
    private Camera.PictureCallback jpegCallback;

    private void captureSetup(ImageButton captureBtn, final Context context, final boolean analyticsActive, final Activity parent) {
        jpegCallback = (data, camera) -> {

                String dir = Environment.getExternalStorageDirectory().getPath() + "/Claro ScanPen/";
                // A millisecond timestamp names the file, so each capture gets its own name in the
                // same folder.
                String name = String.format(dir + "%d.jpg", System.currentTimeMillis());
                File fDir = new File(dir);
                if (!fDir.exists()) fDir.mkdirs();
                // On API 30 and above, the JPEG bytes are decoded and handed to PhotoUtils, which
                // writes them as a PNG into a subfolder of the public Pictures directory. The name
                // is then rebuilt from that same folder and file name, so the path sent to the
                // display activity matches the file PhotoUtils writes.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    File filepath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claro Scanpen");

                    if (!filepath.exists()) filepath.mkdirs();
                    String fileName_gallery = String.format("%d.png", System.currentTimeMillis());
                    name = String.format(filepath + "/%s", fileName_gallery);
                    PhotoUtils.saveImageToGallery(this, bitmap, fileName_gallery, "Image description");

                    // Call Text Recognition
                    Intent ocrIntent = new Intent(context, TextDisplayActivity.class);
                    ocrIntent.putExtra("IMAGE_ADDRESS", name);
                    // The camera source's rotation goes with the path, so the display activity can
                    // orient the image.
                    ocrIntent.putExtra("ROTATION", mCameraSource.getRotation());
                    onDestroy();
                    context.startActivity(ocrIntent);
                } else {
                    // Below API 30, the raw JPEG bytes are written unchanged. The
                    // try-with-resources closes the stream before the intent is sent, so the file
                    // is complete when the display activity opens it. On IOException or
                    // OutOfMemoryError the stack trace is printed and no activity starts.
                    try {
                        try (FileOutputStream fs2 = new FileOutputStream(name)) {
                            fs2.write(data);
                        }

                        // Call Text Recognition
                        Intent ocrIntent = new Intent(context, TextDisplayActivity.class);
                        ocrIntent.putExtra("IMAGE_ADDRESS", name);
                        ocrIntent.putExtra("ROTATION", mCameraSource.getRotation());
                        onDestroy();
                        context.startActivity(ocrIntent);

                    } catch (OutOfMemoryError | IOException e) {
                        e.printStackTrace();
                    }
                }
        };

        // Records whether the flash is supported, then asks the camera for a picture. The result
        // is delivered asynchronously to jpegCallback.
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission there is no camera source to take a picture with.
                if (mCameraSource == null) return;
                // Save the camera's current state.
                ((Global_Strings) (mAct.getApplicationContext())).setCameraAvailable(mCameraSource.flashSupported());

                mCameraSource.takePicture(jpegCallback);
            }


        });
    }

    /**
     * When the system reports that no rationale is needed, the camera permission is requested
     * straight away. Otherwise the camera error dialog is shown, and its OK button issues the
     * request through displayErrorMessage's listener.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_CAMERA);
            return;
        }

        displayErrorMessage(R.string.permission_error_camera, R.string.permission_error_title);
        final MainActivity thisActivity = this;
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, MY_PERMISSIONS_CAMERA);
            }
        };

    }

    private void requestInternetPermission() {
        Log.w(TAG, "Storage permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.INTERNET};
        // Both outcomes of this request come back as MY_PERMISSIONS_INTERNET, and
        // onRequestPermissionsResult takes no action for either.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_INTERNET);
            return;
        }

        final MainActivity thisActivity = this;
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, MY_PERMISSIONS_INTERNET);
            }
        };
    }

    private void requestWriteStoragePermission() {
        Log.w(TAG, "Storage permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With no rationale needed, API 30 and above makes no runtime request. If all-files access
        // is held it only logs; otherwise it builds the camera source. Below API 30 the permission
        // is requested and the result comes back as MY_PERMISSIONS_STORAGE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    Log.w(TAG, "Ahh its android sdk 30+, we actually do have the permissions");
                } else {
                    createCameraSource(true);
                }
            } else {
                ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_STORAGE);
            }
            return;
        }

        // When a rationale is due, the storage error dialog is shown, and its OK button runs the
        // same API-dependent branch as above.
        displayErrorMessage(R.string.permission_error_storage, R.string.permission_error_title);
        final MainActivity thisActivity = this;
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, MY_PERMISSIONS_STORAGE);
            }
        };
    }

    /**
     * Shows a themed dialog with a single neutral button, and the message id decides what that
     * button does. The camera message re-requests the camera permission. Every other message,
     * including the storage and memory errors, runs the storage branch.
     */
    private void displayErrorMessage(final int myErrorMessage, int myErrorTitle) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (myErrorMessage == R.string.permission_error_camera) {
                    final String[] permissions = new String[]{android.Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(MainActivity.this, permissions, MY_PERMISSIONS_CAMERA);

                } else {
                    final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            Log.w(TAG, "Ahh its android sdk 30+, we actually do have the permissions");
                        } else {
                            createCameraSource(true);
                        }
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, permissions, MY_PERMISSIONS_STORAGE);
                    }


                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        // Because the dialog cannot be cancelled, it can only be closed through the button, so the
        // button's action always runs.
        builder.setMessage(myErrorMessage)
                .setTitle(myErrorTitle)
                .setNeutralButton(R.string.permission_error_ok, dialogClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Handles the results of the camera, storage and internet permission requests.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Camera and storage results are checked only by their first entry, since each request
            // asks for a single permission.
            case MY_PERMISSIONS_CAMERA: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With camera granted, a missing storage permission is requested next. If
                    // storage is already held, recreate repeats onCreate, whose checks now succeed
                    // and build the camera source.
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestWriteStoragePermission();
                    } else {
                        // Storage is held already, so the start-up checks run again and create
                        // the camera source.
                        recreate();
                    }
                } else {
                    displayErrorMessage(R.string.permission_error_camera, R.string.permission_error_title);
                }

                return;
            }
            case MY_PERMISSIONS_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage granted: the app's launch intent is started with CLEAR_TOP, so the
                    // start-up sequence runs again from the launcher activity.
                    Context context = getBaseContext();
                    //Try to restart the app from splash screen.
                    PackageManager packages = context.getPackageManager();
                    Intent intent = packages.getLaunchIntentForPackage(context.getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    displayErrorMessage(R.string.permission_error_storage, R.string.permission_error_title);
                }

                return;
            }
            case MY_PERMISSIONS_INTERNET: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        // Stops the preview, which holds the camera. onResume starts it again through
        // startCameraSource.
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the preview each time the activity returns to the foreground, provided a camera
        // source exists.
        startCameraSource();
        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
    }

    /**
     * Releases the text-to-speech engine and the camera preview.
     */
    @Override
    public void onDestroy() {
        // Both fields are null-checked, so this runs without error even if onCreate did not finish
        // setting them up.
        if (mEngine != null) {
            mEngine.close();
        }
        if (mPreview != null) {
            mPreview.release();
        }
        super.onDestroy();
    }

    /**
     * Creates the camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the OCR detector to detect small text samples
     * at long distances.
     */
    private void createCameraSource(boolean autoFocus) {
        // A true autoFocus selects continuous-picture focus, and false leaves focus unset. The
        // flash is set to ON only when the stored preference is on; otherwise it is left unset.
        Context context = getApplicationContext();

        // A TextRecognizer is created to find text.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();

        // The camera source is built even when the recognizer is not yet operational, so the
        // preview still works while the native libraries download.
        if (!textRecognizer.isOperational()) {
            // Note: The first time that an app using a Vision API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any text,
            // barcodes, or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for low device
            // storage without subscribing, so a non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // Creates the camera.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the text recognizer to detect small pieces of text.
        mCameraSource =
                new CameraSource.Builder(getApplicationContext(), textRecognizer)
                        .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1280, 1024)
                        .setRequestedFps(2.0f)
                        .setFlashMode(((Global_Strings) (getApplicationContext())).getFlash() ?
                                Camera.Parameters.FLASH_MODE_ON : null)
                        .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                        .build();
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A missing or outdated Play services shows its error dialog, but the method still goes on
        // to start the camera if one exists.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {

            // Reapplies the flash preference on every resume as an explicit ON or OFF, picking up
            // changes made in the settings screen.
            mCameraSource.setFlashMode(((Global_Strings) (getApplicationContext())).getFlash() ?
                    Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);

            // If the preview cannot start, the source is released and cleared, so the capture
            // button does nothing until a new source is created.
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_GALLERY:
                // A cancelled pick returns null data, and then nothing happens.
                if (null != data) {
                    // calling Text Recognition
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        try {
                            Uri selectedImage = data.getData();
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);

                            String sd = Environment.getExternalStorageDirectory().getPath();

                            File filepath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claro Scanpen");
                            String dest = String.format(filepath + "/%d.jpg", System.currentTimeMillis());

                            File dir = new File(sd);
                            if (!filepath.exists()) {
                                filepath.mkdir();
                            }

                            // Below API 24 this angle is always 0, because the EXIF reader for
                            // streams is not used there.
                            float exifRotation = getExifRotationAngle(selectedImage);

                            if (exifRotation != 0f) {
                                bitmap = rotateBitmap(bitmap, exifRotation);
                            }

                            // calling Text Recognition
                            Intent ocrIntent = new Intent(mAct, TextDisplayActivity.class);
                            // On API 30 and above, the display activity receives the content URI,
                            // a timestamped path under the Pictures subfolder, and the EXIF angle.
                            ocrIntent.putExtra("IMAGE_URI", selectedImage);
                            ocrIntent.putExtra("IMAGE_ADDRESS", dest);
                            ocrIntent.putExtra("ROTATION", exifRotation);
                            onDestroy();
                            mAct.startActivity(ocrIntent);


                        } catch (Exception e) {
                            Log.e(TAG, "Error creating directory: " + e.getMessage());
                        }
                    } else {

                        try {
                            Uri selectedImage = data.getData();
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);

                            // Below API 30, the picked bitmap is compressed to PNG at full quality
                            // and written under external storage. The stream is closed before the
                            // intent is sent.
                            String dest = Environment.getExternalStorageDirectory().getPath() + "/Claro/ScanPen/";
                            String fName = String.format(dest + "%d.jpg", System.currentTimeMillis());
                            File destDir = new File(dest);
                            if (!destDir.exists()) {
                                destDir.mkdirs();
                            }

                            try (FileOutputStream out = new FileOutputStream(fName)) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                out.write(stream.toByteArray());
                            }

                            Intent ocrIntent = new Intent(mAct, TextDisplayActivity.class);
                            ocrIntent.putExtra("IMAGE_ADDRESS", fName);
                            // Rotation 0 is sent because this path does not read EXIF orientation.
                            ocrIntent.putExtra("ROTATION", 0);
                            onDestroy();
                            mAct.startActivity(ocrIntent);

                        } catch (OutOfMemoryError | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case RESULT_ANDROID13_PERMISSION:
                requestWriteStoragePermission();
                break;
        }
    }

    /**
     * Reads the EXIF orientation tag from the image's content stream and maps it to clockwise
     * degrees. ROTATE_90 gives 90f, and ROTATE_180 and ROTATE_270 give 180f and 270f. Any other
     * value gives 0, including a missing tag (read as NORMAL), flipped or transposed orientations,
     * and every image below API 24. The stream is closed by try-with-resources, and an IOException
     * when opening or reading it is passed up to the caller.
     */
    private float getExifRotationAngle(Uri selectedImage) throws IOException {
        float exifRotation = 0;
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        try (InputStream inputStream = getContentResolver().openInputStream(selectedImage)) {
            final ExifInterface exif = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? null : new ExifInterface(inputStream);
            if (exif != null)
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifRotation = 90f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifRotation = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifRotation = 270f;
                break;
        }

        return exifRotation;
    }

    /**
     * postRotate turns the image clockwise by the given degrees about the origin. createBitmap
     * then applies the matrix to the whole bitmap with filtering, shifting the result back into
     * positive coordinates. At 90 or 270 degrees the width and height swap, so a 4000×3000 input
     * comes back as 3000×4000.
     */
    private Bitmap rotateBitmap(Bitmap original, float rotation) {


        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

}
