package com.beltalia.emismobile.framework.util

/**
 * Session checks under the name some callers use; the work is AppUtils'.
 */
object UserSessionUtils {
    @JvmStatic
    fun isSessionIdAtLeast(level: Int): Boolean = AppUtils.isSessionIdAtLeast(level)
}
