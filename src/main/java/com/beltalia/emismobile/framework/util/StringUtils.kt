package com.beltalia.emismobile.framework.util

import android.content.Context

/**
 * String helpers under the names some callers use; the work is AppUtils'.
 */
object StringUtils {
    @JvmStatic
    fun getStringById(context: Context, resId: Int): String = context.getString(resId)

    @JvmStatic
    fun getStringResource(resId: Int): String = AppUtils.getStringResource(resId)

    @JvmStatic
    fun getValidString(value: String?): String = AppUtils.getValidString(value)

    @JvmStatic
    fun nullToEmpty(value: String?): String = AppUtils.nullToEmpty(value)
}
