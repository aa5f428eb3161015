/*
 * Callback contract that takes two values and returns nothing, and is also Serializable.
 */
package com.beltalia.emismobile.carerecord.common.callbacks;

import java.io.Serializable;

public interface BiConsumer<T, E> extends Serializable {

    void accept(T t, E e);
}
