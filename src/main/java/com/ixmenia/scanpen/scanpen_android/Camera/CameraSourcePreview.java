/*
 * Puts a camera preview on screen by keeping one SurfaceView as its only child and starting a
 * CameraSource on that view's holder. The camera opens only once both the source has been handed
 * over through start() and the surface callback has reported the surface created. Whichever of the
 * two comes second triggers startIfReady, so callers may call start before or after the surface
 * exists. stop() closes the camera but keeps the source, while release() also drops it.
 */
package com.ixmenia.scanpen.scanpen_android.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on the SurfaceView it holds. The source starts once both it and
 * the surface are there.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private SurfaceView mSurfaceView;
    /**
     * Set and cleared by the surface callback, so a start() that comes before the surface exists
     * only records the source.
     */
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        mCameraSource = cameraSource;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mCameraSource != null && mSurfaceAvailable) {
            // CameraSource.start returns at once while its camera is open, so a second trigger
            // does not reopen it.
            mCameraSource.start(mSurfaceView.getHolder());
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The callback cannot throw, so a failed start is only logged and the preview
                // stays empty.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared here; the camera keeps running until stop() is called.
            mSurfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is laid out over the whole of this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
