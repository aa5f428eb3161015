/*
 * Gson type token for InboundReferralAssignedToServiceUIModel; subclassing TypeToken keeps the
 * type available at runtime for parsing.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.google.gson.reflect.TypeToken

class InboundReferralUIModelToken internal constructor() : TypeToken<InboundReferralAssignedToServiceUIModel?>()
