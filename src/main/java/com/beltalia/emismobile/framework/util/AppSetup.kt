package com.beltalia.emismobile.framework.util

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage

/**
 * Prepares the web sign-in: cookies and web storage left by an earlier session are cleared,
 * so the sign-in page starts from nothing.
 */
object AppSetup {
    @JvmStatic
    fun initialize(context: Context?) {
        if (context == null) return
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }
}
