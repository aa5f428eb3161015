package com.beltalia.emismobile.carerecord.common.listener

/**
 * Receives the display item chosen in a picker list.
 */
interface DisplayItemSelectedListener {
    fun onDisplayItemSelected(choice: Any?)
}
