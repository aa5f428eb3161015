/*
 * Declares a WebViewClient subclass that overrides nothing, so it keeps the default behaviour.
 */
package com.beltalia.emismobile.carerecord.careplan.detail

import android.webkit.WebViewClient

class CarePlanWebViewClient internal constructor()  : WebViewClient() {
}
