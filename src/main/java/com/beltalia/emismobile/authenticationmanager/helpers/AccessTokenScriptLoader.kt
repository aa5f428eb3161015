/*
 * Reads the access-token helper script from the app assets, returning an empty string when no
 * context is given.
 */
package com.beltalia.emismobile.authenticationmanager.helpers

import android.content.Context
import com.beltalia.emismobile.framework.util.AssetTextReader

object AccessTokenScriptLoader {
    @JvmStatic
    fun loadAccessTokenScript(context: Context?): String {
        if (context == null) return ""
        return AssetTextReader.readAsset(context, "JSFiles/AccessTokenHelper.js")!!
    }
}
