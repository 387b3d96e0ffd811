package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for Play services' vision TextBlock (not served by any registry here). TextRecognizer
 * builds blocks, their lines and the lines' words all in this form: a block's components are its
 * lines, a line's components are its words, and a word has none.
 */
public class TextBlock implements Text {
    private final String mValue;
    private final Rect mBoundingBox;
    private final List<TextBlock> mComponents;

    TextBlock(String value, Rect boundingBox, List<TextBlock> components) {
        mValue = value;
        mBoundingBox = boundingBox;
        mComponents = components;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public Rect getBoundingBox() {
        return mBoundingBox;
    }

    @Override
    public List<? extends Text> getComponents() {
        return mComponents;
    }
}
