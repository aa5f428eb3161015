/*
 * Gson type token for List<ReferralReason>, preserving the element type lost to erasure.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import com.beltalia.emismobile.entities.ReferralReason
import com.google.gson.reflect.TypeToken

class ReferralReasonListToken internal constructor() : TypeToken<List<ReferralReason>>()
