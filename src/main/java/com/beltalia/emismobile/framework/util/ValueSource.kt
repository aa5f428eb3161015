/*
 * Abstract base whose subclasses must supply a read-only count.
 */
package com.beltalia.emismobile.framework.util

abstract class ValueSource() {

    abstract val count: Int

    companion object
}
