/*
 * Captures List<ReferralReason> so Gson keeps the element type when deserializing.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.volley.ReferralReason
import com.google.gson.reflect.TypeToken

class ReferralReasonListTypeToken : TypeToken<List<ReferralReason>>()
