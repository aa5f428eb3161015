/*
 * Builds a DocumentPostBody from the DocumentDetail input and downloads the attachment with a new
 * DocumentDownloadSyncHandler. The downloaded document becomes the result value when the download
 * returns one. Fields are copied one by one onto the body's attachment part, and null detail
 * values give null or 0.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.DocumentPostBody
import com.beltalia.emismobile.entities.DownloadedDocument
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommandWithListener
import com.beltalia.emismobile.syncmanager.handlers.DocumentDownloadSyncHandler

/**
 * Command of the sync command centre that downloads a document attachment.
 */

class GetDocumentCommand : ICommandWithListener<DocumentDetail, DownloadedDocument> {

    @Override
    override fun ExecuteWithListener(commandContext: CommandContext<DocumentDetail>?, listener: CommandListener?): CommandResult {
        val result = CommandResult()
        val documentDetail = commandContext?.input
        val postBody: DocumentPostBody = DocumentPostBody()
        val getAttachment: DocumentPostBody.Attachment = postBody.getAttachment
        getAttachment.attachmentId = documentDetail?.id
        // patientId is filled from the detail's sortOrder. It is 0 when the detail or that value
        // is null.
        getAttachment.patientId = documentDetail?.sortOrder ?: 0
        getAttachment.fileType = documentDetail?.fileType
        getAttachment.sharingOrganisationId = documentDetail?.organisationIdVal
        // slotId takes the detail's version only when the version is above 0; a null, zero or
        // negative version gives 1. Example: version 3 gives slotId 3, and version 0 gives 1.
        if ((documentDetail?.version ?: 0) > 0) {
            getAttachment.slotId = documentDetail?.version ?: 0
        } else {
            getAttachment.slotId = 1
        }

        val docSyncHandler = DocumentDownloadSyncHandler()
        val downloadedDoc: DownloadedDocument? = docSyncHandler.download(postBody);
        docSyncHandler.setListener(listener)
        // A null download leaves the result without a value.
        if (downloadedDoc != null) {
            result.value = downloadedDoc
        }
        return result
    }
}
