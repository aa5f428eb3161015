/*
 * Mutable data holder pairing optional text with an Int text color.
 */
package com.beltalia.emismobile.framework.util

data class SpannableStringStyle(var text: String? = null, var textColor: Int = 0)
