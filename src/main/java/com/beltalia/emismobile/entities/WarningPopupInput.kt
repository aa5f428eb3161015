/*
 * Declares an empty class with no members, constructor arguments or behaviour.
 */
package com.beltalia.emismobile.entities

class WarningPopupInput
