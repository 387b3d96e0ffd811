package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Stand-in for Play services' vision Frame (not served by any registry here): the bitmap that a
 * detector reads.
 */
public class Frame {
    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
