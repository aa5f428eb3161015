package com.beltalia.emismobile.entities

interface IDisplayText {
    /**
     * The text shown for this item in lists and pickers.
     */
    val displayText: String?
}
