package com.beltalia.emismobile.carerecord.common.callbacks;

/**
 * Receives the item chosen in a picker dialog (the dialogs hand their choice to a Consumer).
 */
public interface ItemPickerListener<T> extends Consumer<T> {
}
