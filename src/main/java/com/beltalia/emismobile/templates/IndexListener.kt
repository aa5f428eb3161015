/*
 * Callback that receives an index when one is selected.
 */
package com.beltalia.emismobile.templates

interface IndexListener {
    fun onIndexSelected(index: Int)
}
