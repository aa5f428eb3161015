package com.beltalia.emismobile.framework.components

/**
 * A fragment that handles the back key itself while it is the open page of its activity.
 */
interface BackPressHandler {
    fun handleBackPress()
}
