package com.beltalia.emismobile.carerecord.common.callbacks;

/**
 * Receives a picker's selection: the selected items and the item last changed.
 */
public interface SelectionCallback<T, E> extends BiConsumer<T, E> {
}
