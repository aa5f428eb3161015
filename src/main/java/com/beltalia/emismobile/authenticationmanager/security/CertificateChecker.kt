/*
 * Reports whether a certificate is stored. It first queries the content provider at
 * CertificateContract.certificateUri, and only when that finds no row does it ask the DAO from
 * AuthenticationDaoFactory.
 */
package com.beltalia.emismobile.authenticationmanager.security

import android.database.Cursor
import com.beltalia.emismobile.authenticationmanager.data.AuthenticationDaoFactory
import com.beltalia.emismobile.entities.CertificateContract
import com.beltalia.emismobile.framework.application.EMISMobileApplication

object CertificateChecker {
	fun hasCertificate(): Boolean {
		val application = EMISMobileApplication.getInstance()
		var cursor: Cursor? = null
		if (application != null) {
			val contentResolver = application.contentResolver
			if (contentResolver != null) {
				cursor = contentResolver.query(CertificateContract.certificateUri, null, null, null, null)
			}
		}
		var hasCertificate = false
		if (cursor != null) {
			// moveToFirst is true only when the query returned at least one row, and the cursor is
			// closed in either case.
			hasCertificate = cursor.moveToFirst()
			cursor.close()
		}
		// Also reached when the application or its content resolver is missing, so in that case
		// the DAO alone decides the result.
		if (!hasCertificate) {
			val dao = AuthenticationDaoFactory.dao
			if (!dao.hasCertificate()) {
				return false
			}
		}
		return true
	}
}
