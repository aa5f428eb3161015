/*
 * Two-value choice between Hamburger and Back for the action bar icon.
 */
package com.beltalia.emismobile.entities

enum class ActionBarIconType {
    Hamburger,
    Back
}
