/*
 * Gson type token for List<ReferralReason>, keeping the element type past erasure.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.ReferralReason
import com.google.gson.reflect.TypeToken

class ReferralReasonsListToken internal constructor() : TypeToken<List<ReferralReason>>()
