/*
 * Captures the InboundReferralAssignedToServiceUIModel type so Gson can deserialize JSON into that
 * model.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.google.gson.reflect.TypeToken

class InboundReferralAssignedToServiceTypeToken : TypeToken<InboundReferralAssignedToServiceUIModel>()
