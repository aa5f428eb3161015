/*
 * Hands out TemplateRepository instances; each call builds a new SqlTemplateRepository.
 */
package com.beltalia.emismobile.templates.data

object TemplateRepositoryFactory {

    fun createRepository(): TemplateRepository{
        return SqlTemplateRepository()
    }
}
