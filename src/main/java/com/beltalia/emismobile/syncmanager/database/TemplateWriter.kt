/*
 * Saves form templates for the cached user's Cdb, together with the clinical codes they reference,
 * and removes templates. saveTemplate first walks the template's JSON content and inserts one Code
 * row per usable code, then inserts the Template row itself. Both delete methods limit every
 * delete to the user's Cdb. One deletes by a given id, the other drops templates that have no
 * matching TemplateHeader row. Without a cached user, neither delete method calls deleteRows, and
 * both return null.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.Template
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken

class TemplateWriter: DatabaseAccessor(), TemplateStore {

    override fun saveTemplate(template: Template?): Int? {
        val templateValues = ContentValues()

        val user = UserSessionCache.getUser()
        if (user != null && template != null) {

            templateValues.put("Id", template.id)
            templateValues.put("Name", template.name)
            templateValues.put("Version", template.version)
            templateValues.put("Content", template.jsonContent)
            templateValues.put("Cdb", user.cdb)
        }

        // The code rows are written before the Template row, and saveTemplateCodes checks for a
        // cached user itself for each code.
        saveTemplateCodes(template)

        return insertRow("Template", null, templateValues)
    }

    private fun saveTemplateCodes(template: Template?) {
        if (template != null) {
            // The JSON is parsed into a TemplateDetail; a null result skips all code inserts,
            // otherwise the walk goes through pages, sections and components, dropping null pages
            // and sections.
            val templateDetail = JsonUtils.fromJson(template.jsonContent, object : TypeToken<TemplateDetail>() {}.type) as TemplateDetail?

            templateDetail?.templateDefinition?.pages?.filterNotNull()?.forEach { page ->
                page.sections?.filterNotNull()?.forEach { section ->

                    section.components?.forEach { component ->

                        val codeDefinition = component.codeDefinition
                        // A code definition and each entry of codes are inserted only when a
                        // cached user exists and both code and term are non-empty; nothing here
                        // checks for duplicates, so a code used by two components is passed to
                        // insertRow twice.
                        if (codeDefinition != null) {
                            val user = UserSessionCache.getUser()
                            if (user != null &&
                                    !codeDefinition.code.isNullOrEmpty() &&
                                    !codeDefinition.term.isNullOrEmpty()
                            ) {

                                insertRow("Code", null, buildCodeValues(codeDefinition, user.cdb))
                            }
                        }

                        component.codes?.forEach { codeInstance ->
                            val user = UserSessionCache.getUser()
                            if (user != null &&
                                    !codeInstance.code.isNullOrEmpty() &&
                                    !codeInstance.term.isNullOrEmpty()
                            ) {

                                insertRow("Code", null, buildCodeValues(codeInstance, user.cdb))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun deleteTemplatesWithoutHeader(): Int? {
        val user = UserSessionCache.getUser()
        var deleted: Int? = null

        if (user != null) {
            // Deletes this Cdb's templates whose Id is not listed in TemplateHeader for the same
            // Cdb; with headers A and B and templates A, B and C under Cdb 5, only C is deleted.
            deleted = deleteRows("Template",
                    "Id"
                            + " NOT IN (SELECT " + "Id" + " FROM " + "TemplateHeader" + " WHERE " + "Cdb" + " = "+ user.cdb + ")"
                            + " AND " + "Cdb" + " = " + user.cdb,
                    null)
        }

        return deleted
    }

    /**
     * Delete the template with the given id for the current user's cdb
     *
     * @param templateId Id of the template to delete
     */
    override fun deleteTemplate(templateId: String): Int? {
        val user = UserSessionCache.getUser()
        var result :Int? = null

        if (user != null) {
            // The id is bound as a parameter and matched against Id. Only rows with the user's
            // Cdb are deleted.
            result = deleteRows("Template",
                    "Id" + " = ?"
                            + " AND " + "Cdb" + " = " + user.cdb,
                    arrayOf(templateId))

        }
        // Null means there was no cached user, as distinct from the count that deleteRows returns.
        return result
    }

    /**
     * Builds one Code row scoped to the given Cdb.
     */
    private fun buildCodeValues(code: Code, cdb: Int): ContentValues {
        val templateValues = ContentValues()

        templateValues.put("CodeId", code.code)
        templateValues.put("Term", code.term)
        templateValues.put("Unit", code.units)

        // The numeric flag is stored as one of two ResourceConstants values rather than as the
        // Boolean itself.
        val defaultOption = if (code.numeric) ResourceConstants.defaultOption else ResourceConstants.rowCount
        templateValues.put("Numeric", defaultOption)

        templateValues.put("SnomedConceptId", code.snomedConceptId)
        templateValues.put("Cdb", cdb)

        return templateValues
    }
}
