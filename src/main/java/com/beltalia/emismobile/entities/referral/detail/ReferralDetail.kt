/*
 * A named list of ReferralDetailItem entries that adds no members of its own.
 */
package com.beltalia.emismobile.entities.referral.detail

class ReferralDetail : ArrayList<ReferralDetailItem>()
