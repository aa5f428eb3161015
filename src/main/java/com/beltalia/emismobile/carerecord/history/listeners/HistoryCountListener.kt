/*
 * Receives the care record entry whose history the user asked to see.
 */
package com.beltalia.emismobile.carerecord.history.listeners

import com.beltalia.emismobile.entities.SharedOrgListener

interface HistoryCountListener {
    fun showHistory(history: SharedOrgListener?)
}
