/*
 * Declares a single callback that takes no arguments and is invoked through run.
 */
package com.beltalia.emismobile.framework.components

interface Action {
    fun run()
}
