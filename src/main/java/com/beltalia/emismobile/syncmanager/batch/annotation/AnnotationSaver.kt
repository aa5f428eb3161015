/*
 * Marks one annotation resource as downloaded or failed in the annotation resource repository,
 * which is looked up again on every save.
 */
package com.beltalia.emismobile.syncmanager.batch.annotation

import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.annotation.AnnotationResourceRepository

class AnnotationSaver {
    /**
     * Holds only the latest repository instance; each save replaces it.
     */
    private var saver: AnnotationResourceRepository? = null

    /**
     * Fetches the repository on each call and records whether this annotation's download
     * succeeded.
     */
    fun save(
        inAnnotationDownload: AnnotationResourceDetail?,
        inSuccessful: Boolean
    ) {
        saver = SyncDataAccessProvider.createAnnotationResourceRepository()
        saver?.markDownloaded(inAnnotationDownload, inSuccessful)
    }
}
