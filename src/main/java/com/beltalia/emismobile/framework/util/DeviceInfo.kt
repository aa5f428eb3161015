package com.beltalia.emismobile.framework.util

import android.app.Activity
import kotlin.math.sqrt

/**
 * The device's screen: tablet or phone, diagonal size in whole inches, height in pixels.
 */
object DeviceInfo {
    @JvmStatic
    fun isTablet(): Boolean = AppUtils.isTablet()

    @JvmStatic
    fun getScreenSize(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        return sqrt((width * width + height * height).toDouble()).toInt()
    }

    @JvmStatic
    fun getScreenHeight(activity: Activity): Int = activity.resources.displayMetrics.heightPixels
}
