/*
 * Reads template-related data for the signed-in user from the local SQLCipher database: coded
 * terms, active annotation resources, a patient's problems and a template's JSON definition. Each
 * query method first gets the user from UserSessionCache and falls back to an empty list, null or
 * a blank detail when there is none. With a user, it runs a raw query, maps every row through a
 * private mapper and closes the cursor. In mapCode and mapAnnotationResource, a failed column read
 * is logged to analytics, and the partly filled object is still returned.
 */
package com.beltalia.emismobile.templates.data

import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

class SqlTemplateRepository: DatabaseAccessor(), TemplateRepository {
    /**
     * Set by getCodes, getProblems and getTemplateDetail to their latest cursor, which each of
     * them closes before returning; getAnnotationResources does not store its cursor.
     */
    private var lastCursor: Cursor? = null

    override fun getCodes(): ArrayList<Code> {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // The CDB is passed as a bound argument here, and DISTINCT collapses identical rows.
            val cursor = getRawQueryCursor("Select DISTINCT CodeId,Term,Unit,Numeric,SnomedConceptId from Code WHERE Cdb = ?  ",
                    arrayOf(user.cdb.toString()))
            lastCursor = cursor
            val codes = ArrayList<Code>()
            // A null cursor or an empty result gives an empty list.
            if (cursor?.moveToFirst() == true) {
                while (!cursor.isAfterLast) {
                    codes.add(mapCode(cursor))
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            return codes
        }
        return ArrayList()
    }

    /**
     * If a column read throws, fields assigned before the failure keep their values, and the rest
     * stay at Code's defaults.
     */
    private fun mapCode(cursor: Cursor): Code{
        return Code().apply {
            try {
                code = cursor.getString(cursor.getColumnIndexOrThrow("CodeId"))
                term = cursor.getString(cursor.getColumnIndexOrThrow("Term"))
                units = cursor.getString(cursor.getColumnIndexOrThrow("Unit"))
                // numeric is true only when the stored integer equals
                // ResourceConstants.defaultOption; any other value gives false.
                numeric = cursor.getInt(cursor.getColumnIndexOrThrow("Numeric")) == ResourceConstants.defaultOption
                snomedConceptId = cursor.getString(cursor.getColumnIndexOrThrow("SnomedConceptId"))
            }catch (exception: Exception){
                AnalyticsHelper.logException(exception)
            }
        }
    }

    /**
     * Returns null only when no user is signed in; with a user, no rows or a null cursor give an
     * empty list.
     */
    override fun getAnnotationResources(): ArrayList<AnnotationResourceDetail>? {
        UserSessionCache.getUser()?.let { user ->
            val cidb = user.cdb
            val annotationResources = ArrayList<AnnotationResourceDetail>()
            // Unlike getCodes, the CDB and the active flag are joined into the SQL text instead of
            // bound as arguments.
            getRawQueryCursor("SELECT * FROM AnnotationResourceDetail WHERE CDB = " + cidb + " AND IsActive = " + ResourceConstants.defaultOption, null)?.let { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        annotationResources.add(mapAnnotationResource(cursor))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            return annotationResources
        } ?: return null
    }

    private fun mapAnnotationResource(cursor: Cursor): AnnotationResourceDetail {
        return AnnotationResourceDetail().apply {
            try {
                // Column names differ from field names here: AnnotationLocalId goes into sortOrder
                // and CDB into position.
                sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("AnnotationLocalId"))
                id = cursor.getString(cursor.getColumnIndexOrThrow("Id"))
                title = cursor.getString(cursor.getColumnIndexOrThrow("Title"))
                // Both flags are true only for a stored value of exactly 1.
                isActive = cursor.getInt(cursor.getColumnIndexOrThrow("IsActive")) == 1
                selected = cursor.getInt(cursor.getColumnIndexOrThrow("IsDownloaded")) == 1
                position = cursor.getInt(cursor.getColumnIndexOrThrow("CDB"))
            } catch (exception: Exception){
                AnalyticsHelper.logException(exception)
            }
        }
    }

    override fun getProblems(patientId:Int?): ArrayList<ProblemsEntry> {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // Results are ordered newest OrderDate first, with ties broken by Type descending. The
            // left join keeps problems with no matching shared organisation, and for those
            // SharedDisplayName is null.
            val cursor = getRawQueryCursor("Select pr.*,sr.DisplayName as SharedDisplayName from Problem pr left outer join SharedOrganisation sr on pr.OrganisationId=sr.Id and pr.PatientId=sr.PatientId and pr.UserId=sr.UserId where pr.PatientId="+ patientId +" and pr.UserId="+user.userId+" order by datetime(pr.OrderDate) DESC,pr.Type DESC", null)
            lastCursor = cursor
            // mapProblems closes the cursor.
            return mapProblems(cursor)
        }
        return ArrayList()
    }

    private fun mapProblems(cursor: Cursor?): ArrayList<ProblemsEntry> {
        val problems = ArrayList<ProblemsEntry>()
        if (cursor?.moveToFirst() == true) {
            while (!cursor.isAfterLast) {
                var organisationId: String? = null
                var columnIndex = cursor.getColumnIndex("OrganisationId")

                // Read before the other columns because it decides later whether SharedDisplayName
                // is used.
                if(cursor.isNull(columnIndex)) organisationId=null else organisationId=cursor.getString(columnIndex)

                var problem: ProblemsEntry?

                problem= ProblemsEntry()
                // Several columns fill fields with other names: ProblemId into priority,
                // ProblemType into category, PatientId into revision, CDB into summary and
                // ObservationId into problemId. Keep these pairings when changing the query.
                columnIndex=cursor.getColumnIndex("ProblemId")

                if(cursor.isNull(columnIndex)) problem.priority = 0 else problem.priority = cursor.getInt(columnIndex)

                columnIndex=cursor.getColumnIndex("ProblemType")

                if(cursor.isNull(columnIndex)) problem.category = null else problem.category = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("PatientId")

                if(cursor.isNull(columnIndex)) problem.revision = 0 else problem.revision = cursor.getInt(columnIndex)

                columnIndex=cursor.getColumnIndex("OnsetDate")

                if(cursor.isNull(columnIndex)) problem.onsetDate = null else problem.onsetDate = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("EndDate")

                if(cursor.isNull(columnIndex)) problem.endDate = null else problem.endDate = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("AssociatedText")

                if(cursor.isNull(columnIndex)) problem.associatedText = null else problem.associatedText = cursor.getString(columnIndex)

                problem.organisationId = organisationId
                // notes is set only for a non-empty organisation id. For a null or "" id it keeps
                // ProblemsEntry's default.
                if((organisationId!=null) && (organisationId!=""))
                {
                    columnIndex = cursor.getColumnIndex("SharedDisplayName")
                    if (cursor.isNull(columnIndex)) problem.notes = null else problem.notes = cursor.getString(columnIndex)
                }
                columnIndex=cursor.getColumnIndex("Term")

                if(cursor.isNull(columnIndex)) problem.term = null else problem.term = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("Type")

                if(cursor.isNull(columnIndex)) problem.type = null else problem.type = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("Code")

                if(cursor.isNull(columnIndex)) problem.codeId = null else problem.codeId = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("LastReviewDate")

                if(cursor.isNull(columnIndex)) problem.lastReviewDate = null else problem.lastReviewDate = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("CDB")

                if(cursor.isNull(columnIndex)) problem.summary = null else problem.summary = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("ObservationId")

                if(cursor.isNull(columnIndex)) problem.problemId = 0L else problem.problemId = cursor.getLong(columnIndex)

                columnIndex=cursor.getColumnIndex("ProblemGuid")

                if(cursor.isNull(columnIndex)) problem.problemGuid = null else problem.problemGuid = cursor.getString(columnIndex)

                columnIndex=cursor.getColumnIndex("QualifiersJsonContent")

                // A null column passes null to JsonUtils.fromJson instead of a JSON string.
                problem.qualifiers =
                        JsonUtils.fromJson(if(cursor.isNull(columnIndex)) null else cursor.getString(columnIndex), object : TypeToken<ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>>() {}.type)

                columnIndex=cursor.getColumnIndex("SnomedConceptId")

                if(cursor.isNull(columnIndex)) problem.snomedConceptId = null else problem.snomedConceptId = cursor.getString(columnIndex)

                problems.add(problem)

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return problems
    }

    /**
     * Starts from a blank TemplateDetail, so a blank detail is returned when there is no user or
     * no matching row. If several rows match, the last row's Content wins.
     */
    override fun getTemplateDetail(id: String): TemplateDetail?{
        var detail = TemplateDetail()
        UserSessionCache.getUser()?.let{
            // Id is bound as an argument, while Cdb is interpolated into the SQL text.
            val cursor = getRawQueryCursor("Select * from Template WHERE Id = ? AND Cdb = ${it.cdb}",
                        arrayOf(id))
            lastCursor = cursor
            cursor?.apply {
                if(moveToFirst()){
                    while (!isAfterLast) {
                        val index = getColumnIndex("Content")

                        detail = JsonUtils.fromJson(if(isNull(index)) null  else getString(index),
                                    object : TypeToken<TemplateDetail>() {}.type)
                        moveToNext()
                    }
                }
                close()
            }
        }
        return detail
    }
}
