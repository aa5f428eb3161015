/*
 * Holds one referral reason: code, term and primary flag, each nullable.
 */
package com.beltalia.emismobile.entities.volley

data class ReferralReason(val codeId: Long?, val isPrimary: Boolean?, val term: String?)
