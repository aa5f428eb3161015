/*
 * Contract for listing annotation resource details not yet downloaded and for setting a detail's
 * downloaded flag.
 */
package com.beltalia.emismobile.syncmanager.annotation

import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail

interface AnnotationResourceRepository {
    fun getUndownloadedDetails(): ArrayList<AnnotationResourceDetail>?

    fun markDownloaded(detail: AnnotationResourceDetail?, downloaded: Boolean)
}
