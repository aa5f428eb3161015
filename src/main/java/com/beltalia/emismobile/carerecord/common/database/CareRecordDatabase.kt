package com.beltalia.emismobile.carerecord.common.database

import android.content.ContentValues
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.carerecord.model.TextItem
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.AppointmentBookingReason
import com.beltalia.emismobile.entities.AppointmentCategory
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.CancelledPatientSchedule
import com.beltalia.emismobile.entities.CareEpisode
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanOutcome
import com.beltalia.emismobile.entities.CarePlanReason
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientAdminOutcomesResponse
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.ResponsiblePersonTeam
import com.beltalia.emismobile.entities.ScheduleTemplate
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SessionCategory
import com.beltalia.emismobile.entities.SessionHolderUIView
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SlotStatusRetryWrapper
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.TaskType
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserDataStamp
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.careplan.CarePlanGoalResources
import com.beltalia.emismobile.entities.careplan.CarePlanMasterDefinitionDetail
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.config.CarePlanGoalResource
import com.beltalia.emismobile.entities.consultation.ConsultationPages
import com.beltalia.emismobile.entities.consultation.ConsultationPagesDBEntity
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor
import java.lang.reflect.Modifier
import java.lang.reflect.Type
import java.util.ArrayList

/**
 * The care record's store over the local database. Each entity lives in the table of its name;
 * a row's columns are the entity's field names with a capital first letter, and a field that is a
 * list or an object is kept in its column as JSON.
 */
class CareRecordDatabase : DatabaseAccessor(), CareRecordStore {

    private val gson = Gson()

    private val userId: Int
        get() = UserSessionCache.getUser()?.userId ?: 0

    private val cdb: Int
        get() = UserSessionCache.getUser()?.cdb ?: 0

    // ---- row mapping -------------------------------------------------------------------------

    private fun columnOf(field: String): String = field.substring(0, 1).uppercase() + field.substring(1)

    private fun fieldsOf(cls: Class<*>): List<java.lang.reflect.Field> {
        val fields = ArrayList<java.lang.reflect.Field>()
        var k: Class<*>? = cls
        while (k != null && k != Any::class.java) {
            for (f in k.declaredFields) {
                if (!Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers) && !f.isSynthetic) {
                    f.isAccessible = true
                    fields.add(f)
                }
            }
            k = k.superclass
        }
        return fields
    }

    private fun <T> newInstance(cls: Class<T>): T =
            try {
                val c = cls.getDeclaredConstructor()
                c.isAccessible = true
                c.newInstance()
            } catch (e: Exception) {
                gson.fromJson("{}", cls)
            }

    private fun valueOf(f: java.lang.reflect.Field, c: Cursor, i: Int): Any? {
        return when (f.type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> c.getInt(i)
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> c.getLong(i)
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> c.getDouble(i)
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> c.getFloat(i)
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> {
                val s = c.getString(i)
                s == "1" || s.equals("true", true)
            }
            String::class.java -> c.getString(i)
            else -> try {
                gson.fromJson<Any>(c.getString(i), f.genericType)
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun <T> rowTo(cls: Class<T>, c: Cursor): T {
        val obj = newInstance(cls)
        // Column names match in any case (NHSPrivate), as SQLite's do; the cursor's own lookup does not.
        val names = c.columnNames
        fun index(name: String) = names.indexOfFirst { it.equals(name, true) }
        for (f in fieldsOf(cls)) {
            var i = index(columnOf(f.name))
            if (i < 0) i = index("Is" + columnOf(f.name))
            if (i < 0) f.getAnnotation(com.google.gson.annotations.SerializedName::class.java)?.let { i = index(it.value) }
            if (i < 0 || c.isNull(i)) continue
            val v = valueOf(f, c, i) ?: continue
            try {
                f.set(obj, v)
            } catch (e: Exception) {
                // A final field of another shape keeps its default.
            }
        }
        return obj
    }

    private fun args(values: Array<out Any?>): Array<String> = values.map { it?.toString() ?: "" }.toTypedArray()

    private fun <T> list(cls: Class<T>, sql: String, vararg values: Any?): ArrayList<T?> {
        val result = ArrayList<T?>()
        val c = rawQuery(sql, args(values)) ?: return result
        try {
            while (c.moveToNext()) result.add(rowTo(cls, c))
        } finally {
            c.close()
        }
        return result
    }

    private fun <T> one(cls: Class<T>, sql: String, vararg values: Any?): T? = list(cls, "$sql LIMIT 1", *values).firstOrNull()

    private fun count(sql: String, vararg values: Any?): Int? {
        val c = rawQuery(sql, args(values)) ?: return null
        try {
            return if (c.moveToFirst()) c.getInt(0) else 0
        } finally {
            c.close()
        }
    }

    private fun text(sql: String, vararg values: Any?): String? {
        val c = rawQuery(sql, args(values)) ?: return null
        try {
            return if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        } finally {
            c.close()
        }
    }

    private fun <T> json(sql: String, type: Type, vararg values: Any?): T? {
        val s = text(sql, *values) ?: return null
        return try {
            gson.fromJson<T>(s, type)
        } catch (e: Exception) {
            null
        }
    }

    /** The table's columns and, first, its primary key column (null when it has none). */
    private fun columns(table: String): Pair<String?, Set<String>> {
        val names = HashSet<String>()
        var key: String? = null
        val c = rawQuery("PRAGMA table_info($table)", null) ?: return Pair(null, names)
        try {
            while (c.moveToNext()) {
                val name = c.getString(c.getColumnIndex("name"))
                names.add(name)
                if (c.getInt(c.getColumnIndex("pk")) == 1) key = name
            }
        } finally {
            c.close()
        }
        return Pair(key, names)
    }

    /** Writes the entity as a row of the table, replacing the row with the same key; gives the row id. */
    private fun save(table: String, entity: Any, extra: ContentValues? = null): Int? {
        val (key, names) = columns(table)
        val values = ContentValues()
        for (f in fieldsOf(entity.javaClass)) {
            // A flag such as drafted is kept in its column with an "Is" prefix (IsDrafted); names match in any case (NHSPrivate), as SQLite's do.
            val column = columnOf(f.name).let { c -> names.firstOrNull { it.equals(c, true) } ?: names.firstOrNull { it.equals("Is$c", true) } } ?: continue
            when (val v = f.get(entity)) {
                null -> if (column != key) values.putNull(column)
                is Int -> if (column != key || v != 0) values.put(column, v)
                is Long -> if (column != key || v != 0L) values.put(column, v)
                is Boolean -> values.put(column, if (v) 1 else 0)
                is Double -> values.put(column, v)
                is Float -> values.put(column, v)
                is String -> values.put(column, v)
                is Enum<*> -> values.put(column, v.name)
                else -> values.put(column, gson.toJson(v))
            }
        }
        if (extra != null) {
            for (k in extra.keySet()) if (names.contains(k)) values.put(k, extra.getAsString(k))
        }
        if (names.contains("UserId") && !values.containsKey("UserId")) values.put("UserId", userId)
        // A record saved here has not failed an upload: the pending counts read IsSyncFailed = 0 or 1.
        if (names.contains("IsSyncFailed") && values.get("IsSyncFailed") == null) values.put("IsSyncFailed", 0)
        return insertOrReplace(table, null, values)?.toInt()
    }

    private fun delete(table: String, where: String, vararg values: Any?): Int? = deleteRows(table, where, args(values))

    private fun keyOf(entity: Any, vararg names: String): Any? {
        for (f in fieldsOf(entity.javaClass)) if (names.contains(f.name)) return f.get(entity)
        return null
    }

    private fun update(table: String, values: ContentValues, where: String, vararg args: Any?): Int? =
            updateRows(table, values, where, args(args))

    // ---- counts ------------------------------------------------------------------------------

    /** Removes the patient's pending medication, as its callers use it. */
    override fun getAllergyCount(patientId: Int): Int? = delete("LocalMedication", "LocalMedicationId = ?", patientId)

    override fun getBookingReasonCount(patientId: Int): Int? =
            count("SELECT count(*) FROM AppointmentBookingReason WHERE PatientId = ?", patientId)

    override fun getCarePlanCount(patientId: Int): Int? =
            count("SELECT count(*) FROM CarePlan WHERE PatientId = ?", patientId)

    override fun getTeamCount(userId: Int): Int? = count("SELECT count(*) FROM Teams WHERE UserId = ?", userId)

    override fun countUnsynced(patientId: Int): Int {
        var total = 0
        for (table in LOCAL_TABLES) total += count("SELECT count(*) FROM $table WHERE PatientId = ? AND IsDrafted = 0", patientId) ?: 0
        return total
    }

    override fun countDeleted(patientId: Int): Int =
            (count("SELECT count(*) FROM LocalDeleteConsultation WHERE PatientId = ?", patientId) ?: 0) +
                    (count("SELECT count(*) FROM LocalDeleteCarePlan WHERE PatientId = ?", patientId) ?: 0)

    override fun countSlotStatus(status: Int): Int? = count("SELECT count(*) FROM LocalSlotStatus WHERE SlotId = ?", status)

    override fun countTasks(state: Int): Int? = count("SELECT count(*) FROM LocalTask WHERE PatientId = ?", state)

    override fun countConsultations(patientId: Int): Int? =
            count("SELECT count(*) FROM LocalConsultation WHERE PatientId = ?", patientId)

    override fun countReferrals(patientId: Int): Int? =
            count("SELECT count(*) FROM LocalInboundReferral WHERE PatientId = ?", patientId)

    override fun countMedications(patientId: Int): Int =
            count("SELECT count(*) FROM LocalMedication WHERE PatientId = ?", patientId) ?: 0

    /** Removes a pending referral status (by its referral's id), as its one caller, the summary's delete, uses it. */
    override fun countAppointments(patientId: Int): Int? =
            delete("LocalReferralStatus", "ReferralId = ?", patientId)

    override fun countSessions(patientId: Int): Int? =
            count("SELECT count(*) FROM Slot WHERE PatientId = ?", patientId)

    override fun countMatching(id: Int, active: Int): Int? =
            count("SELECT count(*) FROM LocalTask WHERE PatientId = ? AND IsDrafted = ?", id, active)

    /** Removes a pending consultation delete (by its row's id and patient), as its one caller, the undo on the summary's pending row, uses it. */
    override fun countByPatientAndTime(patientId: Int, value: Long): Int? =
            delete("LocalDeleteConsultation", "LocalDeleteConsultationId = ? AND PatientId = ?", patientId, value)

    /** Removes the pending change-of-service outcomes of a local consultation and schedule, as its callers use it. */
    override fun countByPatientAndCode(patientId: Int, code: String?, title: String?): Int? =
            delete("LocalPatientAdminOutcomeChangeService", "LocalConsultationId = ? AND LocalPatientScheduleId = ?", code, title)

    /** Removes a pending care plan delete (by its care plan's id and patient), as its one caller, the undo on the summary's pending row, uses it. */
    override fun countByCodeAndTime(code: String?, value: Long): Int? =
            delete("LocalDeleteCarePlan", "CarePlanId = ? AND PatientId = ?", code, value)

    override fun countConsentRecords(patientId: Int): Int? =
            count("SELECT count(*) FROM PatientConsent WHERE PatientId = ?", patientId)

    override fun countActiveCarePlans(patientId: Int): Int? =
            count("SELECT count(*) FROM LocalCarePlan WHERE PatientId = ?", patientId)

    override fun countPendingPages(patientId: Int): Int? =
            count("SELECT count(*) FROM ConsultationPages WHERE UserId = ?", patientId)

    override fun getRecordCount(patientId: Int): Int =
            count("SELECT count(*) FROM Patient WHERE PatientId IN (SELECT PatientId FROM Slot WHERE SlotId = ?) OR PatientId = ?",
                    patientId, patientId) ?: 0

    override fun countByTwoIds(patientId: Int, refId: Int): Int? =
            count("SELECT count(*) FROM LocalReferralStatus WHERE PatientId = ? AND ReferralId = ?", patientId, refId)

    /** Removes the pending discharge or reject outcomes of a local consultation and schedule, as its callers use it. */
    override fun countByPatientAndText(patientId: Int, text: String?, state: String?): Int? =
            delete("LocalDischargeOrRejectReferral", "LocalConsultationId = ? AND LocalPatientScheduleId = ?", text, state)

    override fun countByNameAndPatient(name: String?, refId: Int): Int? =
            count("SELECT count(*) FROM LocalInboundReferral WHERE ReferralGuid = ? AND PatientId = ?", name, refId)

    /** Removes a pending care plan end (by its care plan's id and patient), as its one caller, the undo on the summary's pending row, uses it. */
    override fun countByNameAndTime(keyType: String?, value: Long): Int? =
            delete("LocalEndCarePlan", "CarePlanId = ? AND PatientId = ?", keyType, value)

    override fun countByName(key: String?): Int = count("SELECT count(*) FROM Service WHERE Name = ?", key) ?: 0

    override fun countByKey(value: String?): Int? = count("SELECT count(*) FROM OrganisationPerson WHERE Id = ?", value)

    override fun countByValue(value: String?): Int? = count("SELECT count(*) FROM TaskType WHERE Id = ?", value)

    override fun countByLabel(categoryLabel: String?): Int? =
            count("SELECT count(*) FROM SessionCategory WHERE Name = ?", categoryLabel)

    override fun countPatientSessions(userId: Int): Int? = count("SELECT count(*) FROM Slot WHERE PatientId = ?", userId)

    override fun countOutcomes(statusId: Int): Int? =
            count("SELECT count(*) FROM LocalDischargeOrRejectReferral WHERE PatientId = ?", statusId)

    override fun countEntries(patientId: Int): Int? =
            count("SELECT count(*) FROM LocalPatientSchedule WHERE PatientId = ?", patientId)

    // ---- flags -------------------------------------------------------------------------------

    override fun isSyncRequired(): Boolean {
        for (table in LOCAL_TABLES) if ((count("SELECT count(*) FROM $table WHERE UserId = ?", userId) ?: 0) > 0) return true
        return (count("SELECT count(*) FROM PatientConsent WHERE UserId = ?", userId) ?: 0) > 0
    }

    /** Whether the patient has a pending outcome of this kind (change of service, else discharge or reject) for the local consultation and schedule. */
    override fun hasMatchingEntry(refId: Int, code: String?, category: String?, value: Int): Boolean =
            (count("SELECT count(*) FROM ${if (value == PatientOutcomeEnum.CHANGE_SERVICE.outcome) "LocalPatientAdminOutcomeChangeService" else "LocalDischargeOrRejectReferral"}" +
                    " WHERE PatientId = ? AND LocalConsultationId = ? AND LocalPatientScheduleId = ?", refId, code, category) ?: 0) > 0

    override fun isPatientFlagged(patientId: Int): Boolean =
            (count("SELECT count(*) FROM SlotAttended WHERE SlotId = ? AND IsAnyDataUploaded = 1", patientId) ?: 0) > 0

    override fun isRecordLocked(patientId: Int): Boolean =
            (count("SELECT count(*) FROM Patient WHERE PatientId = ? AND IsDeleted = 1", patientId) ?: 0) > 0

    override fun hasPendingDeletes(patientId: Int): Boolean = countDeleted(patientId) > 0

    override fun hasEntry(patientId: Int, code: String?): Boolean =
            (count("SELECT count(*) FROM Problem WHERE PatientId = ? AND Code = ?", patientId, code) ?: 0) > 0

    /** Whether the patient's care plan with this guid has a local change (saved, ended, deleted) waiting for upload. */
    override fun hasRecord(start: Int, patientId: String?): Boolean = listOf("LocalCarePlan", "LocalEndCarePlan", "LocalDeleteCarePlan")
            .any { (count("SELECT count(*) FROM $it WHERE PatientId = ? AND CarePlanId = ?", start, patientId) ?: 0) > 0 }

    /** Whether the consultation with this guid has a saved local edit waiting for upload. */
    override fun getFlag(patientId: Int, key: String?): Boolean? =
            count("SELECT count(*) FROM LocalConsultation WHERE PatientId = ? AND ConsultationGuid = ? AND IFNULL(IsDrafted, 0) = 0", patientId, key)?.let { it > 0 }

    /** Whether the consultation with this guid has an unsaved (drafted) local edit. */
    override fun getBooleanFlag(patientId: Int, key: String?): Boolean? =
            count("SELECT count(*) FROM LocalConsultation WHERE PatientId = ? AND ConsultationGuid = ? AND IsDrafted = 1", patientId, key)?.let { it > 0 }

    // The consent screens' "sync flag of the patient's consent": whether the patient's consent is on record (isRecorded).
    override fun setSyncFlag(status: Boolean, value: Int): Int? {
        val values = ContentValues()
        values.put("IsRecorded", if (status) 1 else 0)
        return update("PatientConsent", values, "PatientId = ?", value)
    }

    override fun setOnlineMode(mode: Boolean) {
        val values = ContentValues()
        values.put("IsOnline", if (mode) 1 else 0)
        update("User", values, "UserId = ?", userId)
    }

    // The organisation's drug dictionary (MKB) version, as org config sync stores it per user; 0 when it has none.
    override fun getVersion(): Int = text("SELECT MKBVersion FROM OrgConfiguration WHERE UserId = ?", userId)?.toIntOrNull() ?: 0

    override fun lookupValue(key: String?): String? = text("SELECT Value FROM Configurations WHERE Name = ?", key)

    // ---- reference data ----------------------------------------------------------------------

    private fun <T> reference(column: String, token: TypeToken<List<T>>): List<T>? =
            json<List<T>>("SELECT $column FROM ReferralReference WHERE Cdb = ?", token.type, cdb)

    override fun getSystemRttStatuses(): List<SystemRttStatus> =
            list(SystemRttStatus::class.java, "SELECT * FROM SystemRttStatus").filterNotNullTo(ArrayList())

    override fun getAppointmentBookingReasons(): List<AppointmentBookingReason> =
            list(AppointmentBookingReason::class.java, "SELECT * FROM AppointmentBookingReason").filterNotNullTo(ArrayList())

    override fun getUserServices(): ArrayList<UserServices>? =
            ArrayList(list(UserServices::class.java, "SELECT * FROM UserServices WHERE UserId = ?", userId).filterNotNull())

    override fun getFilledTemplates(templateId: Int): ArrayList<FilledTemplate?>? =
            list(FilledTemplate::class.java, "SELECT * FROM FilledTemplate WHERE TemplateId = ?", templateId)

    override fun getTeams(): ArrayList<Teams?>? = list(Teams::class.java, "SELECT * FROM Teams")

    override fun getTeam(teamGuid: String?): Teams? = one(Teams::class.java, "SELECT * FROM Teams WHERE Guid = ?", teamGuid)

    override fun getResponsiblePersonTeams(): ArrayList<ResponsiblePersonTeam>? =
            ArrayList(list(ResponsiblePersonTeam::class.java, "SELECT * FROM ResponsiblePersonTeam").filterNotNull())

    override fun getCodes(): ArrayList<Code>? = ArrayList(list(Code::class.java, "SELECT *, CodeId AS Code, Unit AS Units FROM Code").filterNotNull())

    override fun getOrganisations(): List<Organisations>? =
            list(Organisations::class.java, "SELECT * FROM Organisations").filterNotNullTo(ArrayList())

    override fun getCarePlanResources(): ArrayList<CarePlanResources?>? =
            list(CarePlanResources::class.java, "SELECT * FROM CarePlanResources WHERE UserId = ?", userId)

    override fun getAllCarePlanResources(): ArrayList<CarePlanResources?>? =
            list(CarePlanResources::class.java, "SELECT * FROM CarePlanResources")

    override fun getCarePlanGoalResources(): ArrayList<CarePlanGoalResource?>? =
            list(CarePlanGoalResource::class.java, "SELECT * FROM CarePlanGoalResources WHERE Cdb = ?", cdb)

    override fun getGoalResources(): ArrayList<CarePlanGoalResource?>? =
            list(CarePlanGoalResource::class.java, "SELECT * FROM CarePlanGoalResources WHERE UserId = ?", userId)

    /** Sync (CarePlanSyncStore) keeps a definition's outcomes, reasons and master as JSON columns under its resource guid. */
    override fun getCarePlanResourceDefinition(resourceGuid: String?): CarePlanResourceDefinition? {
        val c = rawQuery("SELECT CarePlanResourceOutcomesJson, CarePlanResourceReasonsJson, CarePlanMasterDefinitionJson FROM CarePlanResourceDefinition WHERE CarePlanResourceGuid = ? LIMIT 1", args(arrayOf(resourceGuid))) ?: return null
        try {
            if (!c.moveToFirst()) return null
            return CarePlanResourceDefinition(gson.fromJson(c.getString(0), object : TypeToken<List<CarePlanOutcome>>() {}.type),
                    gson.fromJson(c.getString(1), object : TypeToken<List<CarePlanReason>>() {}.type),
                    gson.fromJson(c.getString(2), CarePlanMasterDefinitionDetail::class.java))
        } finally {
            c.close()
        }
    }

    /** Sync keeps a goal resource (with its master goal definition) as JSON under the resource guid. */
    override fun getGoalDefinition(assigneeGuid: String?): GoalMasterDefinition? =
            json<CarePlanGoalResources>("SELECT CarePlanMasterGoalDefinitionJson FROM CarePlanMasterGoalDefinition WHERE ResourceGuid = ? LIMIT 1", CarePlanGoalResources::class.java, assigneeGuid)?.goalMasterDefinition

    override fun getAnnotation(annotationGuid: String?): AnnotationResourceDetail? =
            one(AnnotationResourceDetail::class.java, "SELECT * FROM AnnotationResourceDetail WHERE AnnotationGuid = ?", annotationGuid)

    override fun getDosages(): ArrayList<Dosage?>? = list(Dosage::class.java, "SELECT * FROM Dosage")

    // Sync keeps a preparation's id in Id and its term in Name.
    private val preparationColumns = "Id AS PreparationId, Name AS Term, UnitOfMeasure"

    override fun getPreparations(search: String?): ArrayList<Preparation?>? =
            list(Preparation::class.java, "SELECT $preparationColumns FROM Preparation WHERE Name LIKE ?", (search ?: "") + "%")

    override fun getPreparationsByName(name: String?): ArrayList<Preparation?>? =
            list(Preparation::class.java, "SELECT $preparationColumns FROM Preparation WHERE Name LIKE ? AND Name NOT LIKE ?", "%" + (name ?: "") + "%", (name ?: "") + "%")

    override fun getPreparationsByType(type: String?): ArrayList<Preparation?>? =
            list(Preparation::class.java, "SELECT $preparationColumns FROM Preparation WHERE Id IN " +
                    "(SELECT PreparationId FROM PreparationKeyword WHERE Keyword LIKE ?) AND Name NOT LIKE ?", (type ?: "") + "%", "%" + (type ?: "") + "%")

    override fun getServices(): ArrayList<Service?>? = list(Service::class.java, "SELECT * FROM Service WHERE UserId = ?", userId)

    override fun getAllServices(): ArrayList<Service?>? = list(Service::class.java, "SELECT * FROM Service")

    // The reference sync writes no IsActive: the services it keeps for this user are the active ones.
    override fun getActiveServices(): ArrayList<Service?>? = getServices()

    override fun getServiceByName(name: String?): Service? = one(Service::class.java, "SELECT * FROM Service WHERE Name = ?", name)

    override fun getServiceTypes(serviceId: String?): List<ServiceType?>? =
            reference("ServiceType", object : TypeToken<List<ServiceType>>() {})?.filterTo(ArrayList<ServiceType?>()) { serviceId == null || gson.toJson(it).contains(serviceId) }

    override fun getClinicalTerms(): List<ClinicalTerm?>? = reference("ClinicalTerm", object : TypeToken<List<ClinicalTerm>>() {})?.let { ArrayList<ClinicalTerm?>(it) }

    override fun getReferralReasons(): List<ReferralReason> =
            ArrayList(reference("ReferralReasons", object : TypeToken<List<ReferralReason>>() {}) ?: ArrayList())

    // The organisation's pathways, as routine sync keeps them (saveOrganisationCarePathways); CarePathway holds a patient's own.
    override fun getCarePathways(): List<OrganisationCarePathway?>? =
            json("SELECT OrganisationCarePathwaysJsonContent FROM OrganisationCarePathways WHERE UserId = ?", CarePathwaysListToken().type, UserSessionCache.getUser()?.userId)

    override fun getCarePlanReasons(): List<CarePlanReason?>? = list(CarePlanReason::class.java, "SELECT * FROM CarePlanReason")

    override fun getCarePlanOutcomes(): List<CarePlanOutcome?>? = list(CarePlanOutcome::class.java, "SELECT * FROM CarePlanOutcome")

    override fun getConsultationTypes(): ArrayList<ConsultationType?>? =
            list(ConsultationType::class.java, "SELECT *, ConsultationDescription AS Description FROM ConsultationType WHERE UserId = ?", userId)

    override fun getAllConsultationTypes(): ArrayList<ConsultationType?>? = list(ConsultationType::class.java, "SELECT *, ConsultationDescription AS Description FROM ConsultationType")

    override fun getConsultationType(consultationId: Long): ConsultationType? =
            one(ConsultationType::class.java, "SELECT *, ConsultationDescription AS Description FROM ConsultationType WHERE Id = ?", consultationId)

    override fun getTaskTypes(): ArrayList<TaskType?>? = list(TaskType::class.java, "SELECT *, TaskDescription AS Description FROM TaskType WHERE UserId = ?", userId)

    override fun getAllTaskTypes(): ArrayList<TaskType?>? = list(TaskType::class.java, "SELECT *, TaskDescription AS Description FROM TaskType")

    override fun getTaskType(id: Int): TaskType? = one(TaskType::class.java, "SELECT *, TaskDescription AS Description FROM TaskType WHERE Id = ?", id)

    override fun getPersons(): ArrayList<OrganisationPerson?>? =
            list(OrganisationPerson::class.java, "SELECT * FROM OrganisationPerson WHERE UserId = ?", userId)

    override fun getAllPersons(): ArrayList<OrganisationPerson?>? = list(OrganisationPerson::class.java, "SELECT * FROM OrganisationPerson")

    override fun getAllPeople(): ArrayList<OrganisationPerson?>? =
            list(OrganisationPerson::class.java, "SELECT * FROM OrganisationPerson ORDER BY DisplayName")

    override fun getPersonByName(name: String?): OrganisationPerson? =
            one(OrganisationPerson::class.java, "SELECT * FROM OrganisationPerson WHERE DisplayName = ?", name)

    override fun getPersonByCode(code: String?): OrganisationPerson? =
            one(OrganisationPerson::class.java, "SELECT * FROM OrganisationPerson WHERE Id = ?", code)

    override fun getTemplateDetail(templateId: String?): TemplateDetail? =
            templateId?.let { com.beltalia.emismobile.templates.data.TemplateRepositoryFactory.createRepository().getTemplateDetail(it) }

    override fun getTemplateHeaders(): ArrayList<TemplateHeader?>? =
            list(TemplateHeader::class.java, "SELECT * FROM TemplateHeader WHERE Cdb = ?", cdb)

    override fun getAllTemplateHeaders(): ArrayList<TemplateHeader?>? = list(TemplateHeader::class.java, "SELECT * FROM TemplateHeader")

    override fun getSlotType(code: String?): SlotType? = one(SlotType::class.java, "SELECT * FROM SlotType WHERE Code = ?", code)

    override fun getSlotTypes(): ArrayList<SlotType?>? = list(SlotType::class.java, "SELECT * FROM SlotType")

    /** By the server's location id, which the reference sync keeps in Id (nothing fills LocationGuid). */
    override fun getLocation(locationGuid: String?): Location? =
            one(Location::class.java, "SELECT * FROM Location WHERE Id = ?", locationGuid)

    override fun getLocations(): ArrayList<Location?>? = list(Location::class.java, "SELECT * FROM Location")

    override fun getSessionHolders(): ArrayList<SessionHolderUIView?>? = list(SessionHolderUIView::class.java, "SELECT * FROM SessionHolder")

    override fun getSessionCategories(): ArrayList<SessionCategory?>? = list(SessionCategory::class.java, "SELECT * FROM SessionCategory")

    override fun getItems(): ArrayList<TextItem?>? = list(TextItem::class.java, "SELECT * FROM TextItem")

    /** The services a referral can be assigned to: any service when the organisation allows it, else the user's own. */
    override fun getAssignedReferrals(): ArrayList<InboundReferralAssignedToServiceUIModel>? =
            if (UserSessionCache.user?.orgConfig?.canAssignToAnyService == true)
                getAllServices()?.filterNotNull()?.mapTo(ArrayList()) { InboundReferralAssignedToServiceUIModel(it, null, true) }
            else getUserServices()?.mapTo(ArrayList()) { InboundReferralAssignedToServiceUIModel(null, it, false) }

    /** The warnings of the patient (typeValue) or of the slot's patient (slotId, as the record asks on opening). */
    override fun getWarnings(input: WarningInputParam?): ArrayList<Warning?>? =
            list(Warning::class.java, "SELECT * FROM PatientWarning WHERE PatientId IN (?, (SELECT PatientId FROM Slot WHERE SlotId = ?)) AND UserId = ?", input?.typeValue, input?.slotId, userId)

    // ---- the patient's record ----------------------------------------------------------------

    override fun getPatientDetails(id: Int): PatientDetails? =
            one(PatientDetails::class.java, "$PATIENT_COLUMNS WHERE PatientId IN (SELECT PatientId FROM Slot WHERE SlotId = ?)", id)
                    ?: one(PatientDetails::class.java, "$PATIENT_COLUMNS WHERE PatientId = ?", id)

    override fun getPatientConsent(userId: Int): PatientConsent? =
            one(PatientConsent::class.java, "$CONSENT_COLUMNS WHERE PatientId = ? ORDER BY PatientConsentId DESC", userId)

    override fun getLatestPatientConsent(userId: Int): PatientConsent? =
            one(PatientConsent::class.java, "$CONSENT_COLUMNS WHERE PatientId = ? ORDER BY PatientConsentId DESC", userId)

    override fun getPatientConsents(status: Int): ArrayList<PatientConsent?>? =
            list(PatientConsent::class.java, "$CONSENT_COLUMNS WHERE PatientId = ?", status)

    // Patient sync files a patient's episodes under their care pathway (CarePathwayId), which holds the patient.
    // A row reads "<title> on <start date> (<service>)": the wrapper's dateLabel and location.
    private fun careEpisodes(where: String, vararg values: Any?, patient: String = "?"): ArrayList<CareEpisodeWrapper?> =
            list(CareEpisode::class.java, "SELECT * FROM CareEpisode WHERE CarePathwayId IN " +
                    "(SELECT CarePathwayId FROM CarePathway WHERE PatientId IN ($patient))$where", *values)
                    .mapTo(ArrayList()) { episode ->
                        CareEpisodeWrapper().apply {
                            this.episode = episode
                            dateLabel = DateTimeUtils.reformatDate(episode?.startDate, "yyyy-MM-dd", "dd-MMM-yyyy")
                            location = text("SELECT Name FROM Service WHERE Id = ?", episode?.serviceId)
                        }
                    }

    override fun getCareEpisodes(status: Int): ArrayList<CareEpisodeWrapper?>? = careEpisodes("", status)

    override fun getOpenCareEpisodes(patientId: Int): ArrayList<CareEpisodeWrapper?>? =
            careEpisodes(" AND (EndDate IS NULL OR EndDate = '')", patientId)

    // Its callers, the add menu's Schedule and the schedule form, link a new schedule to an episode not yet ended.
    override fun getClosedCareEpisodes(patientId: Int): ArrayList<CareEpisodeWrapper?>? = getOpenCareEpisodes(patientId)

    override fun getArchivedCareEpisodes(patientId: Int): ArrayList<CareEpisodeWrapper?>? = careEpisodes("", patientId)

    // The patient sync keeps a patient's responses as the JSON list the server sent.
    override fun getAdminOutcomes(patientId: Int): List<PatientAdminOutcomesResponse>? =
            json("SELECT PatientAdminOutcomesResponseJson FROM PatientAdminOutcomeAction WHERE PatientId = ?",
                    object : TypeToken<List<PatientAdminOutcomesResponse>>() {}.type, patientId)

    override fun getSlotStatus(patientId: Int): LocalSlotStatus? =
            one(LocalSlotStatus::class.java, "SELECT * FROM LocalSlotStatus WHERE SlotId = ?", patientId)

    override fun getSlotStatusRetries(type: Int): List<SlotStatusRetryWrapper>? =
            list(SlotStatusRetryWrapper::class.java, "SELECT * FROM LocalSlotStatus WHERE UserId = ? AND IsSyncFailed = 1", userId).filterNotNullTo(ArrayList())

    // Sync (CarePlanSyncStore) keeps a plan's id, goals and end under these column names.
    private val carePlanColumns = "*, CarePlanGuid AS Guid, CarePlanGoalsJson AS Goals, EndedCarePlanEntityJson AS EndedCarePlanEntity, UpdatedByUserInRoleDisplayName AS UpdatedByUserDisplayName"

    override fun getCarePlan(patientId: Int, episodeGuid: String?): CarePlanBase? =
            one(CarePlanBase::class.java, "SELECT $carePlanColumns FROM CarePlan WHERE PatientId = ? AND (? = '' OR CareEpisodeGuid = ?)",
                    patientId, episodeGuid, episodeGuid)

    override fun getCarePlans(patientId: Int): ArrayList<CarePlanBase?>? =
            list(CarePlanBase::class.java, "SELECT $carePlanColumns FROM CarePlan WHERE PatientId = ?", patientId)

    override fun getSharedOrganisation(id: String?, patientId: Int): SharedOrganisation? =
            one(SharedOrganisation::class.java, "SELECT * FROM SharedOrganisation WHERE OrganisationId = ? AND PatientId = ?", id, patientId)

    override fun getAllergies(refId: Int): ArrayList<Allergy?>? = list(Allergy::class.java, "SELECT * FROM Allergy WHERE PatientId = ?", refId)

    // The patient sync keeps a problem's category (Active, Significant Past ...) in ProblemType.
    override fun getProblems(patientId: Int): ArrayList<ProblemsEntry?>? =
            list(ProblemsEntry::class.java, "SELECT ProblemType AS Category, * FROM Problem WHERE PatientId = ?", patientId)

    override fun getStringValues(patientId: Int, category: Int): ArrayList<String?>? {
        val result = ArrayList<String?>()
        val c = rawQuery("SELECT Term FROM Problem WHERE PatientId = ? AND ProblemType = ?", args(arrayOf(patientId, category))) ?: return result
        try {
            while (c.moveToNext()) result.add(c.getString(0))
        } finally {
            c.close()
        }
        return result
    }

    override fun getMedications(start: Int): ArrayList<MedicationEntry?>? =
            list(MedicationEntry::class.java, "SELECT *, Dosage AS DosageInstructions, Type AS MedicationId FROM Medication WHERE PatientId = ?", start)

    override fun getDiaryEntries(id: Int): ArrayList<DiaryEntry?>? = list(DiaryEntry::class.java, "SELECT *, OrderDate AS Status FROM DiaryEntry WHERE PatientId = ?", id)

    /** Each row read from the server payload that sync keeps in JsonContent (pages of titled sections, dates, ids). */
    override fun getConsultations(patientId: Int): ArrayList<Consultation?>? {
        val result = ArrayList<Consultation?>()
        val c = rawQuery("SELECT * FROM Consultation WHERE PatientId = ?", args(arrayOf(patientId))) ?: return result
        try {
            val json = c.getColumnIndex("JsonContent")
            while (c.moveToNext()) result.add(if (c.isNull(json)) rowTo(Consultation::class.java, c) else gson.fromJson(c.getString(json), Consultation::class.java))
        } finally {
            c.close()
        }
        return result
    }

    /** Each row read from the server payload that sync keeps in JsonContent (pages, sections, ids), with the row's own ids. */
    override fun getEditedConsultations(userId: Int): ArrayList<NewEditConsultation?>? =
            list(NewEditConsultation::class.java, "SELECT * FROM Consultation WHERE PatientId = ?", userId).mapTo(ArrayList()) { row ->
                val json = row?.let { text("SELECT JsonContent FROM Consultation WHERE ConsultationId = ?", it.consultationId) }
                if (row == null || json == null) row else gson.fromJson(json, NewEditConsultation::class.java)
                        ?.apply { consultationId = row.consultationId; patientId = row.patientId; jsonContent = json } ?: row
            }

    override fun getHealthStatuses(id: Int): ArrayList<HealthStatus?>? =
            list(HealthStatus::class.java, "SELECT *, HistoryJsonContent AS Items FROM HealthStatus WHERE PatientId = ?", id)

    override fun getImmunisations(id: Int): ArrayList<Immunisation?>? =
            list(Immunisation::class.java, "SELECT *, HistoryJsonContent AS Items FROM Immunisation WHERE PatientId = ?", id)

    override fun getDocuments(id: Int): ArrayList<DocumentDetail?>? = list(DocumentDetail::class.java, "SELECT *, rowid AS PageCount, PatientId AS SortOrder, IsDownloaded AS IsShared FROM Document WHERE PatientId = ?", id)

    override fun getPatientDocuments(id: Int): ArrayList<DocumentDetail?>? =
            list(DocumentDetail::class.java, "SELECT *, rowid AS PageCount, PatientId AS SortOrder, IsDownloaded AS IsShared FROM Document WHERE PatientId = ? AND IsAvailable = 1", id)

    override fun getReferrals(patientId: Int): ArrayList<ReferralEntry?>? =
            list(ReferralEntry::class.java, "SELECT *, ReferralObservationId AS ReferralId, ReferralDate AS Date, ReferralFrom AS [From], ReferralTo AS [To], ReferralType AS Type, (SELECT ReferralJsonData FROM ReferralDetail d WHERE d.ReferralObservationId = Referral.ReferralObservationId " +
                    "AND d.PatientId = Referral.PatientId) AS ReferralDetail FROM Referral WHERE PatientId = ?", patientId)

    override fun getValueEntries(id: Int): ArrayList<ValueEntry?>? = list(ValueEntry::class.java, "SELECT *, HistoryJsonContent AS Children FROM Value WHERE PatientId = ?", id)

    override fun getAppointments(category: Int, status: AppointmentCategory?): ArrayList<AppointmentInformation?>? =
            list(AppointmentInformation::class.java, "SELECT * FROM PatientAppointment WHERE PatientId = ?", category)
                    .filterTo(ArrayList()) { status == null || it?.toString()?.contains(status.name) != false }

    // The service's name is the heading the schedules are grouped under (tempText1, a transient field the rows don't fill);
    // the stored pattern (read as recurrencePatternJson) is the transient recurrencePattern the row and the edit form read.
    override fun getPatientSchedules(id: Int): ArrayList<PatientSchedule?>? =
            list(PatientSchedule::class.java, "SELECT * FROM PatientSchedule WHERE PatientId = ?", id)
                    .onEach { it?.tempText1 = text("SELECT Name FROM Service WHERE Id = ?", it?.serviceId)
                        it?.recurrencePattern = gson.fromJson(it?.recurrencePatternJson, RecurrencePattern::class.java) }

    override fun getScheduleHistory(patientId: Int): ArrayList<PatientSchedule?>? =
            list(PatientSchedule::class.java, "SELECT * FROM PatientSchedule WHERE PatientId = ? AND Id IN " +
                    "(SELECT PatientScheduleId FROM CancelledPatientSchedule)", patientId)

    override fun getConsultationPages(patientId: Int): ConsultationPagesDBEntity? =
            one(ConsultationPagesDBEntity::class.java, "SELECT * FROM ConsultationPages WHERE UserId = ?", patientId)

    override fun getConsultationPhotos(patientId: Int, id: String?): ArrayList<LocalConsultationPhoto?>? =
            list(LocalConsultationPhoto::class.java, "SELECT * FROM ConsultationPhoto WHERE PatientId = ? AND ConsultationGuid = ?", patientId, id)

    // ---- pending local records ---------------------------------------------------------------

    override fun getLocalOutcomeChanges(type: Int): ArrayList<LocalPatientOutcomeChangeService>? =
            ArrayList(list(LocalPatientOutcomeChangeService::class.java,
                    "SELECT *, LocalPatientAdminOutcomeChangeServiceId AS Id FROM LocalPatientAdminOutcomeChangeService WHERE PatientId = ?", type).filterNotNull())

    /** A pending status row shows its referral's term and service, under the names the summary's row reads (careEpisodeGuid, episodeDischargeGuid). */
    override fun getReferralStatuses(referralId: Int): ArrayList<LocalReferralStatus?>? =
            list(LocalReferralStatus::class.java, "SELECT s.*, json_extract(d.ReferralJsonData, '$.clinicalTerm') AS CareEpisodeGuid, " +
                    "json_extract(d.ReferralJsonData, '$.referralTargetName') AS EpisodeDischargeGuid FROM LocalReferralStatus s LEFT JOIN ReferralDetail d " +
                    "ON d.PatientId = s.PatientId AND json_extract(d.ReferralJsonData, '$.referralObservationGuid') = s.ReferralObservationGuid WHERE s.PatientId = ?", referralId)

    override fun getReferralStatus(patientId: Int, statusId: Int): LocalReferralStatus? =
            one(LocalReferralStatus::class.java, "SELECT * FROM LocalReferralStatus WHERE PatientId = ? AND ReferralId = ?", patientId, statusId)

    override fun getDeletedCarePlans(patientId: Int): ArrayList<LocalDeleteCarePlan?>? =
            list(LocalDeleteCarePlan::class.java, "SELECT * FROM LocalDeleteCarePlan WHERE PatientId = ?", patientId)

    /** The table keeps the ended plan as JSON only (no name, notes or reason columns): the pending row reads them from it. */
    override fun getEndedCarePlans(patientId: Int): ArrayList<LocalEndCarePlan?>? =
            list(LocalEndCarePlan::class.java, "SELECT * FROM LocalEndCarePlan WHERE PatientId = ?", patientId)?.mapTo(ArrayList()) { row ->
                val plan = row?.localEndCarePlanJson?.let { gson.fromJson(it, CarePlanBase::class.java) }
                val end = plan?.endedCarePlanEntity
                row?.copy(carePlanName = plan?.name, notes = end?.notes, reason = end?.otherReason ?: end?.reasonDescription)
            }

    override fun getLocalCarePlans(patientId: Int): ArrayList<LocalCarePlan?>? =
            list(LocalCarePlan::class.java, "SELECT * FROM LocalCarePlan WHERE PatientId = ?", patientId)

    // the row's key travels as localConsultationId, as the upload reads it (the undo deletes by it)
    override fun getDeletedConsultations(patientId: Int): ArrayList<LocalDeleteConsultation?>? =
            list(LocalDeleteConsultation::class.java, "SELECT LocalDeleteConsultationId AS LocalConsultationId, * FROM LocalDeleteConsultation WHERE PatientId = ?", patientId)

    override fun getReferralOutcomes(refId: Int, id: String?): ArrayList<LocalDischargeOrRejectReferralOutcome>? =
            ArrayList(list(LocalDischargeOrRejectReferralOutcome::class.java,
                    "SELECT *, LocalDischargeOrRejectReferralId AS LocalDischargeOrRejectReferralOutcomeId, ReasonText AS Text FROM LocalDischargeOrRejectReferral WHERE PatientId = ? AND PatientOutcomeType LIKE '%' || ? || '%'", refId, id).filterNotNull())

    override fun getInboundReferral(refId: Int, id: String?): LocalInboundReferral? =
            one(LocalInboundReferral::class.java, "SELECT * FROM LocalInboundReferral WHERE LocalInboundReferralId = ? OR ReferralGuid = ?", refId, id)

    override fun getInboundReferrals(userId: Int): ArrayList<LocalInboundReferral?>? =
            list(LocalInboundReferral::class.java, "SELECT * FROM LocalInboundReferral WHERE PatientId = ?", userId)

    override fun getLocalConsultation(refId: Int, id: String?): LocalConsultation? =
            one(LocalConsultation::class.java, "SELECT *, ConsultationTypeDescription AS Title FROM LocalConsultation WHERE LocalConsultationId = ? OR ConsultationGuid = ?", refId, id)

    override fun getLocalConsultations(refId: Int): ArrayList<LocalConsultation?>? =
            list(LocalConsultation::class.java, "SELECT *, ConsultationTypeDescription AS Title FROM LocalConsultation WHERE PatientId = ?", refId)

    // A pending task's location is its upload error (PostTaskSyncHandler), which the pending list flags.
    override fun getLocalTasks(patientId: Int): ArrayList<LocalTask?>? =
            list(LocalTask::class.java, "SELECT *, LocalTaskId AS TaskType, PatientId AS Status, SlotId AS Priority, " +
                    "TaskTypeId AS Category, ErrorMessage AS Location, Description AS Title, Subject AS Details, " +
                    "AssignedToOrganisationPersonIdGuid AS Assignee, AuthorOrganisationPersonIdGuid AS CreatedBy, " +
                    "IsUrgent AS Completed, IsDrafted AS Urgent, IsPatientTask AS Active FROM LocalTask WHERE PatientId = ?", patientId)

    override fun getLocalMedications(status: Int): ArrayList<LocalMedication?>? =
            list(LocalMedication::class.java, "SELECT *, LocalMedicationId AS MedicationId, DrugName AS Name, AuthorisedIssues AS AuthorisedIssue FROM LocalMedication WHERE PatientId = ?", status)

    // The pending row's title is its recurrence's description: its own (custom) pattern, else its template's (ScheduleId).
    override fun getLocalSchedules(patientId: Int): ArrayList<LocalPatientSchedule?>? =
            list(LocalPatientSchedule::class.java, "SELECT *, PatientId AS ScheduleUserId, PredictedTravelTime AS TravelTime, " +
                    "RecurrencePattern AS ScheduleRecurrenceRule, LinkedCareEpisodeId AS CareEpisodeId, EndDate AS PredictedDate, " +
                    "IsDrafted AS IsDraft, COALESCE(RecurrencePattern, (SELECT t.RecurrencePattern FROM ScheduleTemplate t " +
                    "WHERE t.Id = LocalPatientSchedule.ScheduleId AND t.UserId = LocalPatientSchedule.UserId)) AS ScheduleRecurrenceJson " +
                    "FROM LocalPatientSchedule WHERE PatientId = ?", patientId)

    // ---- writes ------------------------------------------------------------------------------

    /** The patient's pending records on the slot whose IsSyncFailed is title, as the appointment list counts them for its badge. */
    override fun insertEntry(patientId: Int, title: String?, refId: Int): Int =
            AppointmentDataProvider.createDataSource().getPendingRecordCount(refId, patientId, title ?: "0", true, false) ?: 0

    /**
     * The cancel dialog keeps the notes in description, the slot in count, the schedule in patientScheduleRef,
     * the signed-in user in patientId, the schedule's patient in slotId and the "delete its appointments" choice
     * in enabled.
     */
    override fun saveCancelledSchedule(details: CancelledPatientSchedule): Int? {
        val extra = ContentValues()
        extra.put("CancellationReason", details.description)
        extra.put("SlotId", details.count)
        extra.put("PatientScheduleId", details.patientScheduleRef)
        extra.put("DeleteAssociatedAppointments", if (details.enabled) 1 else 0)
        extra.put("UserId", details.patientId)
        extra.put("PatientId", details.slotId)
        extra.put("IsDrafted", 0)
        return save("CancelledPatientSchedule", details, extra)
    }
    override fun saveCarePlanResource(sysObj: CarePlanResources): Int? = save("CarePlanResources", sysObj)
    override fun saveConsultationType(consultationType: ConsultationType): Int? = save("ConsultationType", consultationType)
    /** A consultation's template, in the columns the upload reads it from (see CarePlanSyncDao.populatePostBody). */
    override fun saveFilledTemplate(filledTemplate: FilledTemplate): Int? = save("FilledTemplate", filledTemplate, ContentValues().apply {
        if (filledTemplate.sequenceNumber != 0) put("FilledTemplateId", filledTemplate.sequenceNumber)
        put("LocalConsultationId", filledTemplate.templateType)
        put("TemplateId", filledTemplate.title)
        put("TemplateName", filledTemplate.body)
        put("TemplateToUpload", filledTemplate.author)
        put("TemplateVersion", filledTemplate.summary)
        put("TemplateResourceType", filledTemplate.createdDate)
        put("EditTemplateVersion", filledTemplate.organisationId)
        put("IsEditedConsultation", if (filledTemplate.isArchived) 1 else 0)
    })
    override fun saveLocalCarePlan(details: LocalCarePlan): Int? = save("LocalCarePlan", details)
    override fun saveLocalConsultation(form: LocalConsultation): Int? = save("LocalConsultation", form)
    /** The reason's code, text and id go to the columns the upload reads (ReasonCode, ReasonText, ReasonId). */
    override fun saveReferralOutcome(form: LocalDischargeOrRejectReferralOutcome): Int? = save("LocalDischargeOrRejectReferral", form, ContentValues().apply {
        if (form.localDischargeOrRejectReferralOutcomeId != 0) put("LocalDischargeOrRejectReferralId", form.localDischargeOrRejectReferralOutcomeId)
        put("ReasonCode", form.code)
        put("ReasonText", form.text)
        put("ReasonId", form.id)
        putDataStamp(form.userDataStamp)
    })
    /** The referral's guid and location go to the columns the upload reads them from. */
    override fun saveInboundReferral(details: LocalInboundReferral): Int? = save("LocalInboundReferral", details, ContentValues().apply {
        put("LocalInboundReferralGuid", details.referralGuid)
        put("LocationUniqueId", details.locationId)
    })
    // The row's key and issue count are named as the upload reads them (LocalMedicationId, AuthorisedIssues).
    override fun saveMedication(details: LocalMedication): Int? {
        val extra = ContentValues()
        if (details.localMedicationId != 0) extra.put("LocalMedicationId", details.localMedicationId)
        extra.put("AuthorisedIssues", details.authorisedIssue)
        return save("LocalMedication", details, extra)
    }
    override fun saveOutcomeChange(details: LocalPatientOutcomeChangeService): Int? = save("LocalPatientAdminOutcomeChangeService", details, ContentValues().apply {
        putDataStamp(details.userDataStamp)
    })
    /** The user data stamp goes to the columns the outcome uploads read it from (JobCategoryId, JobCategoryName, ServiceId, ServiceName). */
    private fun ContentValues.putDataStamp(stamp: UserDataStamp?) = stamp?.let {
        put("JobCategoryId", it.jobCategoryId)
        put("JobCategoryName", it.jobCategoryName)
        put("ServiceId", it.serviceId)
        put("ServiceName", it.serviceName)
    }
    override fun saveLocalSchedule(details: LocalPatientSchedule): Int? = save("LocalPatientSchedule", details, scheduleColumns(details))

    /**
     * The schedule form keeps the patient in scheduleUserId, the travel time, rule and episode under its own
     * names, and the predicted visit as predictedDate; they go to the columns the upload reads.
     */
    private fun scheduleColumns(details: LocalPatientSchedule): ContentValues {
        val extra = ContentValues()
        extra.put("PatientId", details.scheduleUserId)
        // The uploads hold a patient outcome back while its schedule (by this id) is still pending.
        extra.put("Id", details.localScheduleId)
        extra.put("PredictedTravelTime", details.travelTime)
        extra.put("RecurrencePattern", details.scheduleRecurrenceRule)
        extra.put("LinkedCareEpisodeId", details.careEpisodeId ?: details.linkedCareEpisodeId)
        extra.put("EndDate", details.predictedDate)
        extra.put("ScheduleId", details.templateName ?: "")
        extra.put("PatientScheduleId", if (details.scheduleId != 0) details.scheduleId.toString() else null)
        extra.put("IsDrafted", if (details.isDraft) 1 else 0)
        return extra
    }

    override fun updateLocalSchedule(details: LocalPatientSchedule): Int? {
        details.localScheduleId?.let { delete("LocalPatientSchedule", "LocalScheduleId = ?", it) }
        return saveLocalSchedule(details)
    }

    override fun getScheduleTemplates(): ArrayList<TextItem>? =
            list(ScheduleTemplate::class.java, "SELECT * FROM ScheduleTemplate").filterNotNull().mapTo(ArrayList()) { template ->
                val item = TextItem()
                item.key = template.id // the schedule's templateName, stored and uploaded as its ScheduleId
                item.displayText = template.description ?: template.name
                item.label = template.recurrenceRule ?: template.recurrencePattern?.toString()
                item
            }

    override fun updateSlotStatus(patientId: Int, slotId: Int): Int? {
        val values = ContentValues()
        values.put("IsSyncRequired", 1)
        return update("Slot", values, "SlotId = ? AND PatientId = ?", slotId, patientId)
    }

    override fun resetOutcomes(status: Int, outcomeId: String, localScheduleId: String): Int? =
            delete("LocalDischargeOrRejectReferral", "LocalPatientScheduleId = ?", localScheduleId)

    override fun resetAdminOutcomes(status: Int, outcomeId: String, localScheduleId: String): Int? =
            delete("LocalPatientAdminOutcomeChangeService", "LocalPatientScheduleId = ?", localScheduleId)

    override fun updateDocumentStatus(documentKey: Int): Int? {
        val values = ContentValues()
        values.put("IsDownloaded", 1)
        return update("Document", values, "rowid = ?", documentKey)
    }
    /**
     * The task form keeps the row's key in taskType, the patient and slot in status and priority, the type in
     * category and location, the notes in title, a non-patient task's subject in details, the urgent switch in
     * completed and the draft mark in urgent; they go to the columns the upload reads.
     */
    override fun saveTask(details: LocalTask): Int? {
        val extra = ContentValues()
        if (details.taskType != 0) extra.put("LocalTaskId", details.taskType)
        extra.put("PatientId", details.status)
        extra.put("SlotId", details.priority)
        extra.put("TaskTypeId", details.category)
        extra.put("TaskDescription", details.location)
        extra.put("Description", details.title)
        extra.put("Subject", details.details)
        extra.put("AssignedToOrganisationPersonIdGuid", details.assignee)
        extra.put("AuthorOrganisationPersonIdGuid", details.createdBy)
        extra.put("IsUrgent", if (details.completed) 1 else 0)
        extra.put("IsDrafted", if (details.urgent) 1 else 0)
        extra.put("IsPatientTask", if (details.active) 1 else 0)
        return save("LocalTask", details, extra)
    }
    override fun savePerson(entity: OrganisationPerson): Int? = save("OrganisationPerson", entity)
    /**
     * The consent forms keep the patient in consentStatus, the slot in consentScope, the reason in consentNotes,
     * its text in consentSource, the time in consentReference and the inactive-patient mark in isActive; they go
     * to the columns the upload reads.
     */
    override fun savePatientConsent(userConsent: PatientConsent): Int? = save("PatientConsent", userConsent, ContentValues().apply {
        put("PatientId", userConsent.consentStatus)
        put("SlotId", userConsent.consentScope)
        put("ConsentReason", userConsent.consentNotes)
        put("ConsentReasonText", userConsent.consentSource)
        put("ConsentDateTime", userConsent.consentReference)
        put("InactivePatientConsentRequired", if (userConsent.isActive) 1 else 0)
    })
    override fun saveSlot(slot: Slot): Int? = save("Slot", slot)
    override fun saveTaskType(taskType: TaskType): Int? = save("TaskType", taskType)
    override fun saveUser(user: User): Int? = save("User", user)
    override fun saveUserService(userService: UserServices): Int? = save("UserServices", userService)
    override fun markCarePlanDeleted(deletePlan: LocalDeleteCarePlan): Int? = save("LocalDeleteCarePlan", deletePlan)
    override fun endCarePlan(endPlan: LocalEndCarePlan): Int? = save("LocalEndCarePlan", endPlan)
    override fun saveGoalResource(sysObj: CarePlanGoalResource): Int? = save("CarePlanGoalResources", sysObj)
    override fun markConsultationDeleted(form: LocalDeleteConsultation): Int? = save("LocalDeleteConsultation", form)
    /** The referral's guid goes to the column the status upload reads it from (ReferralObservationGuid). */
    override fun saveReferralStatus(referralStatus: LocalReferralStatus): Long? =
            save("LocalReferralStatus", referralStatus, ContentValues().apply { put("ReferralObservationGuid", referralStatus.referralGuid) })?.toLong()

    override fun savePages(pages: ArrayList<ConsultationPages?>, userId: Int): Int? {
        val values = ContentValues()
        values.put("UserId", userId)
        values.put("Pages", gson.toJson(pages))
        delete("ConsultationPages", "UserId = ?", userId)
        return insertRow("ConsultationPages", null, values)
    }

    override fun savePhotos(newPhotos: ArrayList<LocalConsultationPhoto>, employeeGuid: String?, patientId: Int) {
        val extra = ContentValues()
        // The upload finds a photo by its user role (the caller hands the user in role id here).
        extra.put("UserRoleId", employeeGuid)
        extra.put("PatientId", patientId)
        // The upload picks photos by UserRoleId, the user in role who took them.
        for (photo in newPhotos) save("ConsultationPhoto", photo, ContentValues(extra))
    }

    private fun deleteLocal(table: String, entity: Any, vararg keys: String): Int? {
        val id = keyOf(entity, *keys) ?: return null
        return delete(table, "${columnOf(keys[0])} = ?", id)
    }

    override fun deleteLocalCarePlan(details: LocalCarePlan): Int? = deleteLocal("LocalCarePlan", details, "localCarePlanId")
    override fun deleteLocalConsultation(form: LocalConsultation): Int? = deleteLocal("LocalConsultation", form, "localConsultationId")
    override fun deleteReferralOutcome(form: LocalDischargeOrRejectReferralOutcome): Int? =
            delete("LocalDischargeOrRejectReferral", "LocalDischargeOrRejectReferralId = ?", form.localDischargeOrRejectReferralOutcomeId)
    override fun deleteInboundReferral(details: LocalInboundReferral): Int? = deleteLocal("LocalInboundReferral", details, "localInboundReferralId")
    override fun deleteMedication(details: LocalMedication): Int? = deleteLocal("LocalMedication", details, "localMedicationId")
    // the row's key travels as id (read as LocalPatientAdminOutcomeChangeServiceId AS Id)
    override fun deleteOutcomeChange(details: LocalPatientOutcomeChangeService): Int? =
            delete("LocalPatientAdminOutcomeChangeService", "LocalPatientAdminOutcomeChangeServiceId = ?", details.id)
    override fun deleteLocalSchedule(details: LocalPatientSchedule): Int? = deleteLocal("LocalPatientSchedule", details, "localPatientScheduleId")
    // the task's row id travels as taskType (read as LocalTaskId AS TaskType, saved back the same way)
    override fun deleteTask(details: LocalTask): Int? = delete("LocalTask", "LocalTaskId = ?", details.taskType)
    override fun clearSlotStatus(slotId: Int): Int? = delete("LocalSlotStatus", "SlotId = ?", slotId)
    /** The drafts kept of a consultation (same GUID, same user) go with it. */
    override fun onDeleteDraft(consultationGuid: String?, userId: Int): Int? =
            delete("LocalConsultation", "ConsultationGuid = ? AND UserId = ? AND IsDrafted = 1", consultationGuid, userId)

    companion object {
        /** A PatientConsent row under the names the consent forms keep it in (see savePatientConsent). */
        private const val CONSENT_COLUMNS = "SELECT *, PatientId AS ConsentStatus, SlotId AS ConsentScope, ConsentReason AS ConsentNotes, " +
                "ConsentReasonText AS ConsentSource, ConsentDateTime AS ConsentReference, InactivePatientConsentRequired AS IsActive FROM PatientConsent"

        /** The tables of records made on the device and not yet sent. */
        private val LOCAL_TABLES = arrayOf("LocalConsultation", "LocalTask", "LocalMedication", "LocalPatientSchedule",
                "LocalInboundReferral", "LocalCarePlan", "LocalDischargeOrRejectReferral", "LocalPatientAdminOutcomeChangeService")

        /** A Patient row under the names PatientDetails reads (the sync writes PatientId from internalId, Name, BirthDateTime ...). */
        private const val PATIENT_COLUMNS = "SELECT *, PatientId AS InternalId, PostCode AS Postcode, Name AS DisplayName, BirthDateTime AS BirthDate, " +
                "DeathDateTime AS DateOfDeath, Email AS PrimaryEmailAddress, PatientStatus AS RegistrationStatus, " +
                "IsSharedDataAvailable AS IsSharedRecord, InactivePatientConsentRequired AS InactivePatientAccessConsentRequired, " +
                "PatientAssociatesJsonValue AS PatientAssociates, OrganisationName AS PatientRegisteredOrganisation, " +
                "OrganisationTelephoneNumber AS PatientRegisteredOrgTelephoneNumber, " +
                "CASE WHEN MainLanguageTerm IS NOT NULL THEN json_object('CodeId', MainLanguageCode, 'Term', MainLanguageTerm) END AS MainLanguage FROM Patient"
    }
}
