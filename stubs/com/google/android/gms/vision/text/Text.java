package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for Play services' vision Text (not served by any registry here): a recognised piece of
 * text, its box in the frame bitmap's pixels, and the pieces it is made of.
 */
public interface Text {
    String getValue();

    Rect getBoundingBox();

    List<? extends Text> getComponents();
}
