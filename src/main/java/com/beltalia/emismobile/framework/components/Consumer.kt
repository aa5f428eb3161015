/*
 * Declares a callback whose generic accept method takes one value of any type.
 */
package com.beltalia.emismobile.framework.components

interface Consumer {
    fun <T> accept(t: T)
}
