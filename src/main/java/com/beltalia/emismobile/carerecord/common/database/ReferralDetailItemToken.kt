/*
 * Gson type token describing one ReferralDetailItem value for converting to and from JSON.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.referral.detail.ReferralDetailItem
import com.google.gson.reflect.TypeToken

class ReferralDetailItemToken internal constructor() : TypeToken<ReferralDetailItem>()
