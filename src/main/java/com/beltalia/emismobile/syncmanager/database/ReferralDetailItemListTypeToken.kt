/*
 * Captures List<ReferralDetailItem> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.referral.detail.ReferralDetailItem
import com.google.gson.reflect.TypeToken

class ReferralDetailItemListTypeToken : TypeToken<List<ReferralDetailItem>>()
