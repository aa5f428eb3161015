package com.beltalia.emismobile.entities

interface IDisplayText {
    /**
     * Implementers must return non-null text for display.
     */
    fun getDisplayText():String
}
