/*
 * Reads and updates rows of the AnnotationResourceDetail table, scoped to the cdb of the user held
 * in UserSessionCache. getUndownloadedDetails selects rows with IsDownloaded = 0 and maps each one
 * through readDetail. markDownloaded rewrites one row's columns with a new IsDownloaded value.
 * Both methods need a session user and write or read nothing without one.
 */
package com.beltalia.emismobile.syncmanager.annotation

import android.content.ContentValues
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.UserSessionCache
import net.sqlcipher.Cursor

class AnnotationResourceStore : DatabaseAccessor(), AnnotationResourceRepository {
    /**
     * Returns null when there is no session user, and an empty list when the query yields no
     * cursor or no rows.
     */
    override fun getUndownloadedDetails(): ArrayList<AnnotationResourceDetail>? {
        val user = UserSessionCache.getUser() ?: return null
        val resources = ArrayList<AnnotationResourceDetail>()

        val sqlQuery = "SELECT * FROM AnnotationResourceDetail " +
            "WHERE CDB = ${user.cdb} " +
            "AND IsDownloaded = 0 "

        val cursor: Cursor? = rawQuery(sqlQuery, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val resourceDetail = readDetail(cursor)
                    resources.add(resourceDetail)
                    cursor.moveToNext()
                }
            }
            // A non-null cursor is closed after the loop whether or not it held rows.
            cursor.close()
        }
        return resources
    }

    /**
     * Returns without writing when either the session user or the detail is null. Only the row
     * that matches both the detail's id and the user's cdb is updated.
     */
    override fun markDownloaded(resourceDetail: AnnotationResourceDetail?, isDownloaded: Boolean) {
        val user = UserSessionCache.getUser() ?: return
        val cdb: Int = user.cdb
        val table = "AnnotationResourceDetail"
        val dto = resourceDetail ?: return
        val rawValues = ContentValues()
        rawValues.put("Id", dto.id)
        rawValues.put("Title", dto.title)
        rawValues.put("IsActive", dto.isActive)
        rawValues.put("IsDownloaded", isDownloaded)
        rawValues.put("CDB", cdb)

        val condition = "Id = ? " +
            "AND CDB = ${cdb}"

        updateRows(table, rawValues, condition, arrayOf(dto.id.toString()))
    }

    /**
     * A missing column or read error is logged, and the partly filled detail is still returned
     * with the fields set before the failure.
     */
    private fun readDetail(cursor: Cursor): AnnotationResourceDetail {
        val detail = AnnotationResourceDetail()
        try {
            detail.sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("AnnotationLocalId"))
            detail.id = cursor.getString(cursor.getColumnIndexOrThrow("Id"))
            detail.title = cursor.getString(cursor.getColumnIndexOrThrow("Title"))
            detail.isActive = cursor.getInt(cursor.getColumnIndexOrThrow("IsActive")) == 1
            detail.selected = cursor.getInt(cursor.getColumnIndexOrThrow("IsDownloaded")) == 1
            detail.position = cursor.getInt(cursor.getColumnIndexOrThrow("CDB"))
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }
        return detail
    }
}
