package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Template

/**
 * Interface for template CRUD operations.
 * Saves templates and looks up template ids.
 */
interface TemplateStore {
    /**
     * The result is nullable; callers must handle null rather than assume an id.
     */
    fun deleteTemplatesWithoutHeader():Int?
    fun saveTemplate(template: Template?):Int?
    fun deleteTemplate(templateId:String):Int?
}
