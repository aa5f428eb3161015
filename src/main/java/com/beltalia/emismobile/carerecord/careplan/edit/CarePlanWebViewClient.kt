/*
 * Uses the default WebViewClient behaviour unchanged, adding no overrides of its own.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.webkit.WebViewClient

internal class CarePlanWebViewClient : WebViewClient()
