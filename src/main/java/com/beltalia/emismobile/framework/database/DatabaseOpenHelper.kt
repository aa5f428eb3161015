/*
 * Creates and upgrades the encrypted database by applying SQL patches read from an XML asset.
 * Construction parses all patches into a companion list sorted by version. onCreate runs every
 * patch, and onUpgrade runs only those between the old and new versions. Within a patch, batches
 * run by execution order and statements run in file order. Foreign keys are switched on for each
 * opened connection.
 */
package com.beltalia.emismobile.framework.database

import android.content.Context
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.database.sections.SqlBatch
import com.beltalia.emismobile.framework.database.sections.DatabasePatch
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import java.util.Collections

/**
 * Database name and version come from string resources, and the version must parse as an integer.
 */
class DatabaseOpenHelper(context: Context) : SQLiteOpenHelper(context, context.resources.getString(ResourceIds.CommonStrings.database_name), null, Integer.parseInt(context.resources.getString(ResourceIds.CommonStrings.database_version))) {
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        db.execSQL("PRAGMA foreign_keys=ON;")
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        val allPatches = patches
        if (allPatches != null) {
            for (patch in allPatches) {
                applyPatch(sqLiteDatabase, patch)
            }
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val patchesToApply = ArrayList<DatabasePatch>()
        val allPatches = patches
        if (allPatches != null) {
            for (patch in allPatches) {
                // For example, an upgrade from 3 to 5 applies the patches with versions 4 and 5
                // and skips 3 and 6.
                if (oldVersion < patch.version && patch.version <= newVersion)
                    patchesToApply.add(patch)
            }
        }
        for (patch in patchesToApply) {
            applyPatch(sqLiteDatabase, patch)
        }
    }

    companion object {

        /**
         * The shared instance, stored through setInstance by the application.
         */
        private var instance: DatabaseOpenHelper? = null

        /**
         * Replaced on each construction and shared by all instances.
         */
        private var patches: ArrayList<DatabasePatch>? = null

        fun getInstance(): DatabaseOpenHelper? {
            return instance
        }

        fun setInstance(openHelper: DatabaseOpenHelper?) {
            instance = openHelper
        }

        /**
         * Sorts the patch's batch list in place before running it.
         */
        private fun applyPatch(database: SQLiteDatabase, patch: DatabasePatch) {
            val batches = patch.batches
            if (batches != null && batches.size > 0) {


                // Batches run in their execution order
                Collections.sort(batches) { lhs, rhs -> compareBatches(lhs, rhs) }

                for (batch in batches) {
                    val statements = batch.statements
                    if (statements != null && statements.size > 0) {
                        for (s in statements) {
                            database.execSQL(s)
                        }
                    }
                }
            }
        }

        private fun comparePatches(item1: DatabasePatch, item2: DatabasePatch): Int {
            return item1.version - item2.version
        }

        private fun compareBatches(item1: SqlBatch, item2: SqlBatch): Int {
            return item1.executionOrder - item2.executionOrder
        }
    }

    init {
        val parser = PatchParser(context)
        // parse returns an empty list when the asset cannot be read, which leaves onCreate with
        // nothing to run.
        DatabaseOpenHelper.patches = parser.parse()
        // Patches are applied in database version order
        Collections.sort(DatabaseOpenHelper.patches) { lhs, rhs -> DatabaseOpenHelper.comparePatches(lhs, rhs) }
    }
}
