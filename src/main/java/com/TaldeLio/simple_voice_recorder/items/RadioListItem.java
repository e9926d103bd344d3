/*
 * Holds a label and whether its radio button is the chosen one; both are fixed at construction
 * since no setters exist.
 */
package com.TaldeLio.simple_voice_recorder.items;

public class RadioListItem {
    private String mText;
    private boolean mRadioChosen;

    public RadioListItem(String text, boolean radioChosen) {
        mText = text;
        mRadioChosen = radioChosen;
    }

    public String getText() {
        return mText;
    }

    public boolean getRadioChosen() {
        return mRadioChosen;
    }
}
