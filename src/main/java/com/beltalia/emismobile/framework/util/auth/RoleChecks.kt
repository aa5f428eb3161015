/*
 * Classifies role names, and the URLs passed through the same checks, by testing them against
 * prefix and marker strings read from string resources. Most checks first require the name to
 * start with either the general or the external role prefix, then look for one of several markers.
 * Privileged, clinician and patient markers are separate sets, and isRestrictedRole combines the
 * clinician and patient sets. Marker tests use contains, so a marker can match anywhere after the
 * prefix. Because each call rereads resources, the results follow whatever those resources hold.
 */
package com.beltalia.emismobile.framework.util.auth

import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.util.AppUtils

object RoleChecks {
    /**
     * Needs a non-empty name with either prefix plus any one of three privileged markers. A name
     * with a marker but no prefix returns false.
     */
    fun isPrivilegedRole(roleName: String?): Boolean {
        if(roleName != null && roleName.isNotEmpty()) {
            if(roleName.startsWith(AppUtils.getStringResource(ResourceIds.CommonStrings.rolePrefix)) || roleName.startsWith(AppUtils.getStringResource(ResourceIds.CommonStrings.externalRolePrefix))) {

                if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.privilegedRoleMarker))) {
                    return true
                }

                if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.privilegedRoleAltMarker))) {
                    return true
                }

                if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.privilegedRoleExtraMarker))) {
                    return true
                }
            }

            return false
        }

        // A missing or empty role name is not privileged
        return false
    }

    /** A privileged sign-in address reached through a deep link: the same markers. */
    fun isPrivilegedRoleDeepLink(url: String?): Boolean = isPrivilegedRole(url)

    /** Privileged sign-in servers ask for the device certificate (mutual TLS). */
    fun requiresCertificate(url: String?): Boolean = isPrivilegedRole(url)

    /**
     * Null gives false, but an empty string gives true. A prefixed name must carry a clinician or
     * patient marker, and any other non-empty name gives false.
     */
    fun isRestrictedRole(roleName: String?): Boolean {
        if(roleName != null && roleName.isNotEmpty()) {
            if(roleName.startsWith(AppUtils.getStringResource(ResourceIds.CommonStrings.rolePrefix)) || roleName.startsWith(AppUtils.getStringResource(ResourceIds.CommonStrings.externalRolePrefix))) {
                return (isClinicianRole(roleName) || isPatientRole(roleName))
            }

            return false
        }

        // An empty role name is accepted, a missing one is not
        return roleName != null
    }

    /**
     * No prefix is checked here, so callers outside isRestrictedRole get a match on any marker
     * anywhere in the string.
     */
    fun isClinicianRole(roleName: String): Boolean {
        if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.clinicianRoleMarker)))
            return true

        if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.clinicianRoleAltMarker)))
            return true

        if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.clinicianRoleExtraMarker)))
            return true

        return false
    }

    /**
     * The guest marker also counts as patient, so a guest name passes this check.
     */
    fun isPatientRole(roleName: String): Boolean {
        if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.patientRoleMarker)))
            return true

        if (roleName.contains(AppUtils.getStringResource(ResourceIds.CommonStrings.guestRoleMarker)))
            return true

        return false
    }

    /**
     * Only the external prefix qualifies, and clinician markers are not excluded. A name with both
     * the guest and clinician markers still returns true.
     */
    fun isGuestOnlyRole(roleName: String?): Boolean {
        if (roleName != null) {
            if (roleName.startsWith(AppUtils.getStringResource(ResourceIds.CommonStrings.externalRolePrefix))) {
                return roleName.contains(
                    AppUtils.getStringResource(
                        ResourceIds.CommonStrings.guestRoleMarker
                    )
                )
            }
        }

        return false
    }

    /**
     * Unlike isClinicianRole, only the first clinician marker is tested here, not the alternate or
     * extra ones.
     */
    fun isExternalRole(roleName: String?): Boolean {
        if (roleName != null) {
            if (roleName.startsWith(AppUtils.getStringResource(ResourceIds.CommonStrings.externalRolePrefix))) {
                return roleName.contains(
                    AppUtils.getStringResource(
                        ResourceIds.CommonStrings.clinicianRoleMarker
                    )
                ) || roleName.contains(
                    AppUtils.getStringResource(
                        ResourceIds.CommonStrings.guestRoleMarker
                    )
                )
            }
        }

        return false
    }
}
