package com.beltalia.emismobile.framework.util

/**
 * A Wrapper for a native content lookup
 */
object TextInformationHelper {
    /**
     * Makes the native binding a static method on the class rather than on the object instance.
     */
    @JvmStatic
    external fun getHTMLContent(convKey: String): ByteArray?
}
