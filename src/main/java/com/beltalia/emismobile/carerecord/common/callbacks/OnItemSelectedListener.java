package com.beltalia.emismobile.carerecord.common.callbacks;

/**
 * Receives the item a picker or preview chose; the parent fragment implements it.
 */
public interface OnItemSelectedListener<T> extends Consumer<T> {
}
