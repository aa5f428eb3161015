/*
 * Wraps one attachment request. getAttachment starts as an empty Attachment, an inner class tied
 * to its enclosing body.
 */
package com.beltalia.emismobile.entities

class DocumentPostBody {
    var getAttachment: Attachment = Attachment()

    inner class Attachment {
        var attachmentId: String? = null
        var sharingOrganisationId: String? = null
        var patientId: Int = 0
        var slotId: Int = 0
        var fileType: String? = null
    }
}
