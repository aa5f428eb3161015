package com.beltalia.emismobile.framework.util

/**
 * Resource look-ups under the name some callers use; the work is AppUtils'.
 */
object ResourceUtils {
    @JvmStatic
    fun getStringResource(resId: Int): String = AppUtils.getStringResource(resId)
}
