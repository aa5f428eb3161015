/*
 * Serializable one-argument callback that ItemPickerDialog uses to hand back a single chosen item.
 */
package com.beltalia.emismobile.carerecord.common.callbacks;

import java.io.Serializable;

public interface Consumer<T> extends Serializable {

    void accept(T t);
}
