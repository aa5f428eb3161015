/*
 * Copies each care record view id from R.id under the same name, so removing one from the layouts
 * makes this class fail to compile.
 */
package com.beltalia.emismobile.carerecord;

/** The view ids that CareRecordItemBinding looks up. */
public final class ViewIds {
    /**
     * Private so the class serves only as a holder of constants.
     */
    private ViewIds() {
    }

    public static final int actionText = R.id.actionText;
    public static final int amountText = R.id.amountText;
    public static final int countText = R.id.countText;
    public static final int dateText = R.id.dateText;
    public static final int infoContainer = R.id.infoContainer;
    public static final int inputEdit = R.id.inputEdit;
    public static final int itemList = R.id.itemList;
    public static final int listContainer = R.id.listContainer;
    public static final int noteText = R.id.noteText;
    public static final int statusText = R.id.statusText;
    public static final int subtitleText = R.id.subtitleText;
    public static final int timeText = R.id.timeText;
    public static final int titleText = R.id.titleText;
    public static final int totalText = R.id.totalText;
}
