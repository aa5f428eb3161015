/*
 * Writes care plan configuration and resource lists to the database for the session user.
 * saveConfiguration upserts one Configurations row per user role. The two resource methods delete
 * the cdb's existing rows and then insert the whole list through one compiled statement inside a
 * transaction.
 */
package com.beltalia.emismobile.syncmanager.careplan

import android.content.ContentValues
import com.beltalia.emismobile.entities.config.CarePlanGoalResource
import com.beltalia.emismobile.entities.config.CarePlanMasterResource
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache

class CarePlanConfigStore : DatabaseAccessor(), CarePlanConfigRepository {
    override fun saveConfiguration(carePlanConfiguration: String) {
        val user = UserSessionCache.getUser() ?: return
        // findIdByColumns returns a positive id when a row for this user role already exists, and
        // that selects update over insert below.
        val id = findIdByColumns(
            "Configurations",
            "ConfigPrimaryId",
            arrayOf("UserRoleId"),
            arrayOf(user.userInRoleId.toString())
        )

        val userRoleId: Int = user.userInRoleId
        val cdb: Int = user.cdb
        // LastSyncTime records when this configuration was saved.
        val now = DateTimeUtils.currentTimestamp()

        val rowValues = ContentValues()
        rowValues.put("CDB", cdb)
        rowValues.put("CarePlanConfig", carePlanConfiguration)
        rowValues.put("UserRoleId", userRoleId)
        rowValues.put("CDB", cdb)
        rowValues.put("LastSyncTime", now)

        if (id > 0) {
            updateRows(
                "Configurations",
                rowValues,
                "UserRoleId = ${user.userInRoleId}", null
            )
        } else {
            insertRow("Configurations", null, rowValues)
        }
    }

    override fun saveMasterResources(carePlanMasterResourceList: List<CarePlanMasterResource>) {
        var user = UserSessionCache.getUser()
        if (user != null) {
            val id = findIdByColumns(
                "CarePlanResources",
                "Id",
                arrayOf("Cdb"),
                arrayOf(user.cdb.toString())
            )

            // Old rows for the cdb are removed only when at least one exists; with an empty input
            // list, the cdb is left with no resources.
            if (id > 0) {
                deleteRows("CarePlanResources", "Cdb = ${user.cdb}", null)
            }
        }

        // Without a session user, nothing is deleted or inserted.
        user = UserSessionCache.getUser() ?: return

        val query = "INSERT INTO CarePlanResources(" +
                "ResourceId," +
                "Name," +
                "ResourceGuid," +
                "LatestVersionNumber," +
                "Cdb) VALUES (?,?,?,?,?);"

        // The statement is compiled once and rebound for each row, and clearBindings stops the
        // previous row's values from carrying over.
        val cStatement = CompiledStatement(currentDatabase, query)
        beginTransaction()
        try {
            for (carePlanHeader in carePlanMasterResourceList) {
                cStatement.clearBindings()

                // ResourceId (index 1) is left unbound
                cStatement.bindString(2, carePlanHeader.name)
                cStatement.bindString(3, carePlanHeader.resourceGuid)
                // Version numbers are bound as longs because bindLong takes no Int.
                cStatement.bindLong(4, carePlanHeader.latestVersionNumber.toLong())
                cStatement.bindLong(5, user.cdb.toLong())

                cStatement.execute()
            }

            // This is reached only when every insert has executed. close and endTransaction in
            // finally run even if an insert throws, and the earlier delete happens outside this
            // transaction.
            setTransactionSuccessful()
        } finally {
            cStatement.close()
            endTransaction()
        }
    }

    override fun saveGoalResources(carePlanGoalResourceList: List<CarePlanGoalResource>) {
        val user = UserSessionCache.getUser()
        val cdb: Int? = user?.cdb
        val id = findIdByColumns(
            "CarePlanGoalResources",
            "Id",
            arrayOf("Cdb"),
            arrayOf(cdb.toString())
        )

        // Unlike saveMasterResources, this lookup and delete run before the session user is
        // checked.
        if (id > 0) {
            deleteRows(
                "CarePlanGoalResources",
                "Cdb = ${cdb}", null
            )
        }

        val localUser = UserSessionCache.getUser() ?: return

        val query = "INSERT INTO CarePlanGoalResources(" +
                "ResourceGuid," +
                "Name," +
                "LatestVersionNumber," +
                "Cdb) VALUES (?,?,?,?);"

        // This is the same batched insert as saveMasterResources, with the four columns bound in
        // order at indexes 1 to 4.
        val cStatement = CompiledStatement(currentDatabase, query)
        beginTransaction()
        try {
        for (resource in carePlanGoalResourceList) {
            cStatement.clearBindings()
            cStatement.bindString(1, resource.resourceGuid)
            cStatement.bindString(2, resource.name)
            cStatement.bindLong(3, resource.latestVersionNumber.toLong())
            cStatement.bindLong(4, localUser.cdb.toLong())

            cStatement.execute()
        }

        setTransactionSuccessful()
        } finally {
        cStatement.close()
        endTransaction()
        }
    }
}
