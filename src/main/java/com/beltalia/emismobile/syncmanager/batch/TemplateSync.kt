package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.Template
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

/**
 * Stores the parsed template together with its raw JSON in jsonContent. Before saving, it deletes
 * the stored template with the same id.
 */
class TemplateSync {

    val templateStore = SyncDataAccessProvider.createTemplateStore()

    @Synchronized
    fun syncTemplate(templateJson: String?) {
        if (templateJson == null) return
        val template = JsonUtils.fromJson<Template>(templateJson, TemplateType().type)
        template.jsonContent = templateJson
        template.id?.let { templateStore.deleteTemplate(it) }
        templateStore.saveTemplate(template)
    }

    class TemplateType : TypeToken<Template?>()
}
