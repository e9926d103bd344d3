/*
 * Describes one settings row that may carry a child row: texts, descriptions, an image id, which
 * parts are visible, two switch states and whether the row expands. Only the description and the
 * checked state can change after construction. The help screen builds expandable rows and flips
 * mChecked on each tap.
 */
package com.TaldeLio.simple_voice_recorder.items;

public class SettingsItem {
    private String mText;
    private String mChildText;
    private String mDescription;
    private String mChildDescription;
    /**
     * A plain int that the constructor stores unchecked; the help screen passes 0 and sets
     * mImageVisible to false.
     */
    private int mImage;
    private boolean mDescriptionVisible;
    private boolean mChildDescriptionVisible;
    private boolean mImageVisible;
    private boolean mSwitchVisible;
    private boolean mChildSwitchVisible;
    /**
     * HelpCenterSettingsActivity toggles this through setChecked on every tap of a row.
     */
    private boolean mChecked;
    private boolean mChildChecked;
    private boolean mExpandable;

    /**
     * All thirteen arguments are positional and nine are booleans, so callers must keep the order:
     * descriptionVisible, childDescriptionVisible, imageVisible, switchVisible,
     * childSwitchVisible, checked, childChecked, expandable.
     */
    public SettingsItem(String text, String childText, String description, String childDescription, int image,
                        boolean descriptionVisible, boolean childDescriptionVisible, boolean imageVisible,
                        boolean switchVisible, boolean childSwitchVisible, boolean checked, boolean childChecked,
                        boolean expandable) {
        mText = text;
        mChildText = childText;
        mDescription = description;
        mChildDescription = childDescription;
        mImage = image;
        mDescriptionVisible = descriptionVisible;
        mChildDescriptionVisible = childDescriptionVisible;
        mImageVisible = imageVisible;
        mSwitchVisible = switchVisible;
        mChildSwitchVisible = childSwitchVisible;
        mChecked = checked;
        mChildChecked = childChecked;
        mExpandable = expandable;
    }

    public String getText() {
        return mText;
    }

    public String getChildText() {
        return mChildText;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * This is one of only two setters, so a row's description can be updated while the same item
     * stays in an adapter's list.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    public String getChildDescription() {
        return mChildDescription;
    }

    public int getImage() {
        return mImage;
    }

    public boolean getDescriptionVisible() {
        return mDescriptionVisible;
    }

    public boolean getChildDescriptionVisible() {
        return mChildDescriptionVisible;
    }

    public boolean getImageVisible() {
        return mImageVisible;
    }

    public boolean getSwitchVisible() {
        return mSwitchVisible;
    }

    public boolean getChildSwitchVisible() {
        return mChildSwitchVisible;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean getChildChecked() {
        return mChildChecked;
    }

    public boolean getExpandable() {
        return mExpandable;
    }
}
