/*
 * Holds the Certificate content-provider URI, parsed once and reachable statically from Java.
 */
package com.beltalia.emismobile.entities

import android.net.Uri

object CertificateContract {
    @JvmStatic
    val certificateUri: Uri = Uri.parse("content://com.beltalia.emissentry.app.provider.CertificateProvider/Certificate")
}
