package com.beltalia.emismobile.framework.components

/**
 * Marks a screen that handles the actions of its text input fields itself.
 */
interface TextInputActionListener
