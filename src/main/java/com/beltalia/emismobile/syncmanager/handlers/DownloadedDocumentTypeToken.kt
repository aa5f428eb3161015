/*
 * Captures the DownloadedDocument type so Gson can parse document responses.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.beltalia.emismobile.entities.DownloadedDocument
import com.google.gson.reflect.TypeToken

internal class DownloadedDocumentTypeToken : TypeToken<DownloadedDocument>()
