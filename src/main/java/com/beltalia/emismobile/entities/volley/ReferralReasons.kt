package com.beltalia.emismobile.entities.volley

/** The stored referral reasons read back for upload are ReferralReason items. */
typealias ReferralReasons = ReferralReason
