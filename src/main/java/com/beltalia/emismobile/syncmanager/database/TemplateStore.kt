package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Template

/**
 * Interface for template CRUD operations.
 * Saves templates and deletes them.
 */
interface TemplateStore {
    /**
     * Returns the number of templates deleted, or null without a cached user.
     */
    fun deleteTemplatesWithoutHeader():Int?
    fun saveTemplate(template: Template?):Int?
    fun deleteTemplate(templateId:String):Int?
}
