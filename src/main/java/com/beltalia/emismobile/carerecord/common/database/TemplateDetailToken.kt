/*
 * Gson type token describing a single TemplateDetail value for JSON conversion.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.google.gson.reflect.TypeToken

class TemplateDetailToken internal constructor() : TypeToken<TemplateDetail>()
