package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.Arrays;

/**
 * Builds recognised text for tests, as TextRecognizer does from Tesseract's rows.
 */
public class Blocks {

    public static TextBlock text(String value, Rect box, TextBlock... components) {
        return new TextBlock(value, box, Arrays.asList(components));
    }
}
