/*
 * Chooses the title and message for a password expiry notice from a day count, and tests whether a
 * count lies inside the warning window.
 */
package com.beltalia.emismobile.authenticationmanager.security

import android.content.res.Resources
import com.beltalia.emismobile.authenticationmanager.R
import com.beltalia.emismobile.resources.ResourceConstants

internal class PasswordExpiry {

	companion object Helper {
		/**
		 * The bound is inclusive: a count equal to ResourceConstants.maxDaysAhead still passes.
		 */
		fun isWithinExpiryWindow(daysSinceExpiry: Int): Boolean = daysSinceExpiry <= ResourceConstants.maxDaysAhead

		fun getExpiryTitle(daysSinceExpiry: Int?, resources: Resources): String {
			// A count of 0 selects the expired title and 1 the expiring-today title; any other
			// value, null included, gets the generic title.
			return when (daysSinceExpiry) {
				0 -> {
					resources.getString(R.string.password_expired_title)
				}
				1 -> {
					resources.getString(R.string.password_expire_today)
				}
				else -> {
					resources.getString(R.string.password_expiry_title)
				}
			}
		}

		fun getExpiryMessage(daysSinceExpiry: Int?, resources: Resources): String {
			return when (daysSinceExpiry) {
				0 -> {
					resources.getString(R.string.password_expired)
				}
				1 -> {
					// This string comes from the framework module's resources, and the localized
					// "today" string fills it instead of a number.
					String.format(resources.getString(com.beltalia.emismobile.framework.R.string.password_expiry_today_body), resources.getString(R.string.today))
				}
				else -> {
					// The raw count fills the format, so 7 appears as 7; null also reaches this
					// branch.
					String.format(resources.getString(R.string.password_expiry_body), daysSinceExpiry)
				}
			}
		}
	}
}
