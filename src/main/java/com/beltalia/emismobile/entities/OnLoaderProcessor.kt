/*
 * Callback for a SyncEventResponse loader: a possibly null result on finish, and a reset.
 */
package com.beltalia.emismobile.entities

import androidx.loader.content.Loader

interface OnLoaderProcessor {
    fun onLoadFinished(loader: Loader<SyncEventResponse>, response: SyncEventResponse?)
    fun onLoaderReset()
}
