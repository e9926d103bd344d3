/*
 * Holds a single text string, fixed at construction with no setter.
 */
package com.TaldeLio.simple_voice_recorder.items;

public class StandardItem {
    private String mText;

    public StandardItem(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
