/*
 * Declares the reads that template code needs: a template's definition by id, coded terms, a
 * patient's problems and annotation resources.
 */
package com.beltalia.emismobile.templates.data

import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.TemplateDetail

interface TemplateRepository {
    fun getTemplateDetail(id:String): TemplateDetail?
    fun getCodes():ArrayList<Code>
    fun getProblems(patientId:Int?): ArrayList<ProblemsEntry>
    fun getAnnotationResources():ArrayList<AnnotationResourceDetail>?
}
