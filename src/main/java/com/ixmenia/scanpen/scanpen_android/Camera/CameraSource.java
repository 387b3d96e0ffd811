package com.ixmenia.scanpen.scanpen_android.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.util.List;

/**
 * Runs the device camera for the capture screen. It opens the camera of the requested facing on a
 * preview surface, applies the requested preview size, frame rate, flash and focus where the camera
 * supports them, takes pictures and changes the flash while running.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private Context mContext;
    private TextRecognizer mTextRecognizer;
    private Camera mCamera;
    private int mCameraId = -1;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth;
    private int mRequestedPreviewHeight;
    private float mRequestedFps;
    private String mFlashMode;
    private String mFocusMode;

    private CameraSource(Context context, TextRecognizer textRecognizer) {
        mContext = context;
        mTextRecognizer = textRecognizer;
    }

    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, TextRecognizer textRecognizer) {
            mCameraSource = new CameraSource(context, textRecognizer);
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /**
         * A null mode leaves the camera's own flash mode.
         */
        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        /**
         * A null mode leaves the camera's own focus mode.
         */
        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera and starts its preview on the holder's surface. It does nothing while the
     * camera is already open.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return;
        }
        mCameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && mCameraId == -1; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                mCameraId = id;
            }
        }
        if (mCameraId == -1) {
            throw new IOException("No camera with the requested facing");
        }
        mCamera = Camera.open(mCameraId);

        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size.width, size.height) < distance(best.width, best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        // Frame rates are given in thousandths of a frame per second.
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null) {
            int fps = (int) (mRequestedFps * 1000);
            int[] bestRange = null;
            for (int[] range : fpsRanges) {
                if (bestRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1])
                        < Math.abs(fps - bestRange[0]) + Math.abs(fps - bestRange[1])) {
                    bestRange = range;
                }
            }
            if (bestRange != null) {
                parameters.setPreviewFpsRange(bestRange[0], bestRange[1]);
            }
        }
        if (supports(parameters.getSupportedFlashModes(), mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        if (supports(parameters.getSupportedFocusModes(), mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation((int) getRotation());
        mCamera.setPreviewDisplay(holder);
        mCamera.startPreview();
    }

    /**
     * Stops the preview and closes the camera.
     */
    public synchronized void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Closes the camera and releases the text recognizer.
     */
    public void release() {
        stop();
        mTextRecognizer.release();
    }

    /**
     * Hands the camera's JPEG to the callback. Nothing happens while the camera is closed.
     */
    public synchronized void takePicture(Camera.PictureCallback jpeg) {
        if (mCamera != null) {
            mCamera.takePicture(null, null, jpeg);
        }
    }

    /**
     * Degrees that the camera's picture must be turned to stand upright, from the sensor's
     * orientation and the display's rotation.
     */
    public float getRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int degrees = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Whether the open camera offers FLASH_MODE_ON.
     */
    public synchronized boolean flashSupported() {
        return mCamera != null
                && supports(mCamera.getParameters().getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_ON);
    }

    /**
     * Keeps the mode for the next start and applies it to the running camera.
     */
    public synchronized void setFlashMode(String mode) {
        mFlashMode = mode;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (supports(parameters.getSupportedFlashModes(), mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        }
    }

    private int distance(int width, int height) {
        return Math.abs(width - mRequestedPreviewWidth) + Math.abs(height - mRequestedPreviewHeight);
    }

    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }
}
