package com.beltalia.emismobile.framework.util

/**
 * UserFeatureFlags provides centralized access to user feature availability checks.
 */
object UserFeatureFlags {

    // Internal: Check user exists
    private fun hasCurrentUser(): Boolean = UserSessionCache.user != null

    // Internal: Check org config exists
    private fun hasUserOrgConfig(): Boolean = hasCurrentUser() && UserSessionCache.user?.orgConfig != null

    // Internal: Check org config version exists
    private fun hasOrgConfigVersion(): Boolean = hasCurrentUser() && hasUserOrgConfig() &&
        UserSessionCache.user?.orgConfig?.emisWebReleaseVersion != null

    // Internal: Version checks
    private fun hasVersion9714(): Boolean {
        // True only when the user, the org config and its release version are all present and
        // AppUtils.isVersionNewer accepts that version against 9.7.14.
        return hasCurrentUser() && hasOrgConfigVersion() &&
                AppUtils.isVersionNewer(UserSessionCache.user?.orgConfig?.emisWebReleaseVersion, "9.7.14")
    }

    /**
     * Same chain as hasVersion9714, compared against 9.7.13; referral details use this lower
     * version.
     */
    private fun hasVersion9713(): Boolean {
        return hasCurrentUser() && hasOrgConfigVersion() &&
                AppUtils.isVersionNewer(UserSessionCache.user?.orgConfig?.emisWebReleaseVersion, "9.7.13")
    }

    // Configuration checks

    /**
     * Check if patient admin outcomes feature is enabled
     */
    fun isPatientAdminOutcomesAllowed(): Boolean {
        // The remote flag must be exactly true; a null value counts as off.
        if (UserSessionCache.paOutcomeEnabled != null && UserSessionCache.paOutcomeEnabled == true) {
            // Either the release version or a nativeReferenceNumber above 17 qualifies; the org
            // prompt flag below is still required.
            if ((hasVersion9714()) || (UserSessionCache.user?.session != null && UserSessionCache.user?.session?.nativeReferenceNumber!! > 17)) {
                if (UserSessionCache.user?.orgConfig?.patientAdminOutcomesPromptEnabled == true) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Booking several appointment slots at once (up to three); needs an organisation on release
     * 9.7.14 or later.
     */
    fun isMultiSlotBookingEnabled(): Boolean = hasVersion9714()

    /**
     * The session lists the user's services, so one of them is picked and kept as the current one.
     */
    fun isMultiServiceEnabled(): Boolean = hasCurrentUser() && !UserSessionCache.services.isNullOrEmpty()

    /**
     * Patient identifier labels follow the organisation's region when the session names one.
     */
    fun isRegionalLabelsEnabled(): Boolean =
        hasCurrentUser() && !UserSessionCache.user?.userSession?.organisationRegion.isNullOrEmpty()

    /**
     * Check if care plan sync is allowed
     */
    fun isCarePlanSyncAllowed(): Boolean {
        // Needs session ID 15 and the org carePlanEnabled flag; a missing user or org config gives
        // false.
        return AppUtils.isSessionIdSupported(15) && UserSessionCache.user?.orgConfig?.carePlanEnabled == true
    }

    /**
     * Check if referral sync is allowed
     */
    fun isReferralSyncAllowed(): Boolean {
        // Adds to the referral details gate: at least one of the two AppUtils preference flags
        // must be true, and null counts as false.
        return isReferralDetailsAllowed() && (AppUtils.userPreferenceFlag == true || AppUtils.secondaryPreferenceFlag == true)
    }

    /**
     * Adds the Patient Admin Outcome handler to list of handlers
     */
    fun addPatientAdminOutcomesHandler(handlers: ArrayList<String>) {
        // The list is changed in place, and calling this twice adds the handler name twice.
        if (isPatientAdminOutcomesAllowed()) {
            handlers.add(SyncHandlerType.PATIENT_ADMIN_OUTCOMES_SYNC_HANDLER.handlerName)
        }
    }

    /**
     * Adds the care plan handler to list of handlers
     */
    fun addCarePlanSyncHandler(handlers: ArrayList<String>) {
        if (isCarePlanSyncAllowed()) {
            handlers.add(SyncHandlerType.CARE_PLAN_SYNC_HANDLER.handlerName)
        }
    }

    /**
     * Adds the care plan config handler to list of handlers
     */
    fun addCarePlanConfigSyncHandler(handlers: ArrayList<String>) {
        // The config and goal master definition handlers share this gate: care plan sync plus
        // session ID 20.
        if (isCarePlanSyncAllowed() && isFeature20Enabled()) {
            handlers.add(SyncHandlerType.CARE_PLAN_CONFIG_SYNC_HANDLER.handlerName)
        }
    }

    /**
     * Adds the care plan resource handler to list of handlers
     */
    fun addCarePlanResourceSyncHandler(handlers: ArrayList<String>) {
        // isSyncVersionSupported, unlike hasVersion9713, checks no current user first.
        if (isCarePlanSyncAllowed() && isSyncVersionSupported()) {
            handlers.add(SyncHandlerType.CARE_PLAN_RESOURCE_SYNC_HANDLER.handlerName)
        }
    }

    /**
     * Adds the referral handler to list of handlers
     */
    fun addReferralSyncHandler(handlers: ArrayList<String>) {
        if (isReferralSyncAllowed()) {
            handlers.add(SyncHandlerType.REFERRAL_SYNC_HANDLER.handlerName)
        }
    }

    // Feature levels

    /**
     * Check if referral details handler is allowed
     */
    fun isReferralDetailsAllowed(): Boolean {
        // isReferralEnabled is set from the remote key "referral_enabled", so this is the
        // remote referral switch.
        return hasCurrentUser() && UserSessionCache.isReferralEnabled &&
            (hasVersion9713() ||
                    (UserSessionCache.user?.session?.nativeReferenceNumber != null &&
                            UserSessionCache.user?.session?.nativeReferenceNumber!! > 17))
    }

    /**
     * Adds the referral details sync handler to list of handlers
     */
    fun addReferralDetailsSyncHandler(handlers: ArrayList<String>) {
        if (isReferralDetailsAllowed()) {
            handlers.add(SyncHandlerType.REFERRAL_DETAILS_SYNC_HANDLER.handlerName)
        }
    }

    /**
     * Adds the care plan goal master definition handler to list of handlers
     */
    fun addCarePlanGoalMasterDefinitionSyncHandler(handlers: ArrayList<String>) {
        if (isCarePlanSyncAllowed() && isFeature20Enabled()) {
            handlers.add(SyncHandlerType.CARE_PLAN_GOAL_MASTER_DEFINITION_SYNC_HANDLER.handlerName)
        }
    }

    /**
     * Check if a specific feature level is enabled
     * Session ID 11
     */
    fun isFeature11Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(11)
    }

    /**
     * Check if a specific feature is available
     * Session ID 11
     */
    fun isFeature11Available(): Boolean {
        return isFeature11Enabled()
    }

    /**
     * Session ID 3
     */
    fun isFeature3Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(3)
    }

    /**
     * Check if a specific feature is available
     * Session ID 3
     */
    fun isFeature3Available(): Boolean {
        return isFeature3Enabled()
    }

    /**
     * Session ID 5
     */
    fun isFeature5Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(5)
    }

    /**
     * Session ID 7
     */
    fun isFeature7Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(7)
    }

    /**
     * Session ID 9
     */
    fun isFeature9Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(9)
    }

    /**
     * Session ID 12
     */
    fun isFeature12Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(12)
    }

    /**
     * Session ID 13
     */
    fun isFeature13Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(13)
    }

    /**
     * Session ID 17
     */
    fun isFeature17Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(17)
    }

    /**
     * Session ID 17, checked without requiring a current user
     */
    fun isFeature17EnabledNoUser(): Boolean {
        // Unlike isFeature17Enabled, this needs no logged-in user.
        return AppUtils.isSessionIdSupported(17)
    }

    /**
     * Session ID 18
     */
    fun isFeature18Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(18)
    }

    /**
     * Session ID 18
     */
    fun isFeature18EnabledChecked(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(18)
    }

    /**
     * Session ID 20
     */
    fun isFeature20Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(20)
    }

    /**
     * Session ID 19
     */
    fun isFeature19Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(19)
    }

    /**
     * Requires session ID 21 or above, a PhaseTwo or PhaseTwoPointFive document store
     * and S3 document storage enabled for the organization
     */
    fun isPhaseTwoEnabled(): Boolean {
        // Compares sessionId directly rather than using isSessionIdSupported.
        val isFeature21Enabled = AppUtils.sessionId >= 21
        // The phase match ignores case, so "phasetwo" passes; a null phase gives false.
        val orgCanStore = UserSessionCache.user?.orgConfig?.documentStorePhase?.let {
            it.equals("PhaseTwo", ignoreCase = true) ||
                    it.equals("PhaseTwoPointFive", ignoreCase = true)
        } ?: false
        val orgS3Enabled = UserSessionCache.user?.orgConfig?.s3DocumentStorageEnabled == true

        // All three conditions must hold, or the result is false.
        if (!(isFeature21Enabled && orgCanStore && orgS3Enabled)) {
            return false
        }

        return true
    }

    /**
     * Session ID 20
     */
    fun isFeature20EnabledAlt(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(20)
    }

    /**
     * Returns true if annotation images should be downloaded/displayed
     * requires session ID 21
     */
    fun isAnnotationImageDownloadEnabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(21)
    }

    /**
     * Check if data provenance is enabled for the user's organization
     */
    fun isOrgDataSharingEnabled(): Boolean {
        // Needs session ID 8 and the org dataProvenanceEnabled flag.
        return hasCurrentUser() && AppUtils.isSessionIdSupported(8) &&
                UserSessionCache.user?.orgConfig != null &&
                UserSessionCache.user?.orgConfig?.dataProvenanceEnabled == true
    }

    /**
     * Session ID 23
     */
    fun isFeature23Enabled(): Boolean {
        return hasCurrentUser() && AppUtils.isSessionIdSupported(23)
    }

    /**
     * Dynamic Template implementation
     */
    /** The session carries the user's on-visited consultation mode (server API level 12 on). */
    fun isOnVisitedConsultationModeEnabled(): Boolean = hasCurrentUser() && AppUtils.isSessionIdSupported(12)

    fun isDynamicTemplateEnabled(): Boolean {
        // Gated only by the org flag, with no session ID requirement.
        return hasUserOrgConfig() && UserSessionCache.user?.orgConfig?.dynamicTemplateEnabled == true
    }

    /** Problem components (problem not recorded, problem links) come with session ID 23. */
    fun isProblemsEnabled(): Boolean = isFeature23Enabled()

    fun isProblemEnabled(): Boolean = isProblemsEnabled()

    /** Default section parents on template events come with session ID 17. */
    fun isSectionParentDefaultEnabled(): Boolean = isFeature17Enabled()

    fun isDefaultSectionEnabled(): Boolean = isSectionParentDefaultEnabled()

    fun isDefaultOnlySectionParentEnabled(): Boolean = isSectionParentDefaultEnabled()

    /** Care plan actions assigned to a user come with session ID 18. */
    fun isAssignToUserEnabled(): Boolean = isFeature18EnabledChecked()

    /** Numeric targets and actions (measured values) come with the care plan 2.0 session (ID 20). */
    fun isNumericCarePlanEnabled(): Boolean = isFeature20Enabled()

    /** The organisation has care plans switched on. */
    fun isCarePlanEnabled(): Boolean = hasUserOrgConfig() && UserSessionCache.user?.orgConfig?.carePlanEnabled == true

    /** Care plan configuration (and goal master definitions) sync under the same gate. */
    fun isCarePlanConfigEnabled(): Boolean = isCarePlanSyncAllowed() && isFeature20Enabled()

    /** The remote referral switch with a server that has referral details. */
    fun isReferralEnabled(): Boolean = isReferralDetailsAllowed()

    fun isFeatureEnabled(sessionId: Int): Boolean = hasCurrentUser() && isFeatureSessionEnabled(sessionId)

    // Utility methods

    /**
     * Check if the given session ID is supported
     */
    fun isFeatureSessionEnabled(sessionId: Int): Boolean = AppUtils.isSessionIdSupported(sessionId)

    /**
     * Check if the session ID is 2 or above
     */
    fun isSessionIdAtLeastTwo(): Boolean = AppUtils.sessionId >= 2

    /**
     * Check if sync version is supported
     */
    fun isSyncVersionSupported(): Boolean {
        // Either a release version after 9.7.13 or a nativeReferenceNumber above 17.
        return AppUtils.isVersionNewer(
            UserSessionCache.user?.orgConfig?.emisWebReleaseVersion,
            "9.7.13"
        ) || (UserSessionCache.user?.session?.nativeReferenceNumber != null &&
                UserSessionCache.user?.session?.nativeReferenceNumber!! > 17)
    }

    /**
     * Check if version 9.7.15 is supported
     */
    fun isVersion9715Supported(): Boolean {
        // Uses the same threshold of 17 as isSyncVersionSupported, so a reference number of 18
        // passes both checks whatever the release version.
        return AppUtils.isVersionNewer(
            UserSessionCache.user?.orgConfig?.emisWebReleaseVersion,
            "9.7.15"
        ) || (UserSessionCache.user?.session?.nativeReferenceNumber != null &&
                UserSessionCache.user?.session?.nativeReferenceNumber!! > 17)
    }

    /**
     * Adds the annotation image download handler to list of handlers
     */
    fun addAnnotationImageDownloadHandler(handlers: ArrayList<String>) {
        if (isAnnotationImageDownloadEnabled()) {
            handlers.add(SyncHandlerType.ANNOTATION_IMAGE_DOWNLOAD_Handler.handlerName)
        }
    }
}
