/*
 * Holds one recording's display strings (title, description, size and duration), which are fixed
 * at construction, plus a selection flag that can change later.
 */
package com.TaldeLio.simple_voice_recorder.items;

public class RecordItem {
    private String mTitle;
    private String mDescription;
    private String mFileSize;
    private String mFileDuration;
    /**
     * This is the only mutable field. setSelected changes it in place, so every list holding this
     * same object sees the new value.
     */
    private boolean selected;

    public RecordItem(String title, String description, String fileSize, String fileDuration, boolean selected) {
        mTitle = title;
        mDescription = description;
        mFileSize = fileSize;
        mFileDuration = fileDuration;
        this.selected = selected;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmDescription() {
        return mDescription;
    }

    public String getmFileSize() {
        return mFileSize;
    }

    public String getmFileDuration() {
        return mFileDuration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
