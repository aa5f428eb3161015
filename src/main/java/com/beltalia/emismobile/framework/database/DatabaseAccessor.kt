/*
 * Holds one process-wide encrypted SQLCipher database in a companion object and offers static
 * helpers for transactions, inserts, updates, deletes and queries. Constructing any subclass opens
 * the database when it is missing or closed, using a passphrase from KeyGenerator. Each helper
 * checks for a null database first and then does nothing or returns null, so calls made before a
 * successful open are silently skipped. Transactions run on the shared connection in the order
 * beginTransaction, setTransactionSuccessful, endTransaction.
 */
package com.beltalia.emismobile.framework.database

import android.content.ContentValues
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.cryptography.KeyGenerator
import com.beltalia.emismobile.framework.util.UniqueIdProvider
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

abstract class DatabaseAccessor {
    companion object {

        /**
         * Shared by all subclasses and assigned only by the init block.
         */
        private var database: SQLiteDatabase? = null

        fun beginTransaction() {
            if (database !== null)
                database!!.beginTransaction()
        }

        fun setTransactionSuccessful() {
            if (database !== null)
                database!!.setTransactionSuccessful()
        }

        fun endTransaction() {
            if (database !== null)
                database!!.endTransaction()
        }

        fun updateRows(tableName: String?, values: ContentValues?, where: String?, whereArgs: Array<String>?): Int? {
            return if (DatabaseAccessor.database == null) {
                null
            } else DatabaseAccessor.database!!.update(tableName, values, where, whereArgs)
        }

        /**
         * insert returns the new row id, or -1 on failure. toInt truncates ids beyond the Int
         * range.
         */
        fun insertRow(tableName: String?, nullColumnHack: String?, values: ContentValues?): Int? {
            return if (DatabaseAccessor.database == null) {
                null
            } else DatabaseAccessor.database!!.insert(tableName, nullColumnHack, values).toInt()
        }

        @JvmStatic
        protected fun insertOrReplace(tableName: String?, nullColumnHack: String?, values: ContentValues?): Long? {
            return if (DatabaseAccessor.database == null) {
                null
            } else DatabaseAccessor.database!!.insertWithOnConflict(tableName, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        @JvmStatic
        protected fun deleteRows(tableName: String?, where: String?, whereArgs: Array<String>?): Int? {
            return if (DatabaseAccessor.database == null) {
                null
            } else DatabaseAccessor.database!!.delete(tableName, where, whereArgs)
        }

        fun rawQuery(sql: String?, selectionArgs: Array<out String?>?): Cursor? {
            return if (DatabaseAccessor.database == null) {
                null
            } else DatabaseAccessor.database!!.rawQuery(sql, selectionArgs as Array<String>?)
        }

        protected fun execSql(sql: String?) {
            if (database !== null)
                database!!.execSQL(sql)
        }

        fun disableForeignKeys() {
            if (database !== null)
                database!!.execSQL("PRAGMA foreign_keys=OFF;")
        }

        fun enableForeignKeys() {
            if (database !== null)
                database!!.execSQL("PRAGMA foreign_keys=ON;")
        }


        val currentDatabase: SQLiteDatabase?
            get() {
                return DatabaseAccessor.database
            }
    }

    init {
        // When the shared connection was closed, it is reopened and replaced. An open connection
        // is reused.
        if (DatabaseAccessor.database == null || !DatabaseAccessor.database!!.isOpen) {
            var localDatabase: SQLiteDatabase? = null
            val app = EMISMobileApplication.getInstance()
            if (app != null) {
                val db = app.databaseHelper
                if (db != null) {
                    // The passphrase is produced by KeyGenerator from UniqueIdProvider.uniqueId.
                    val passphrase: String = KeyGenerator.getKey(UniqueIdProvider.uniqueId)
                    localDatabase = db.getWritableDatabase(passphrase)
                }
            }
            // Stays null when there is no application or database helper, so later calls do
            // nothing.
            DatabaseAccessor.database = localDatabase
        }
    }

    /**
     * The caller must close the returned cursor; null while no database is open.
     */
    fun getRawQueryCursor(sql: String?, selectionArgs: Array<String>?): Cursor? = rawQuery(sql, selectionArgs)

    /**
     * Reads the counter that SQLite keeps in sqlite_sequence for AUTOINCREMENT tables. Returns 0
     * when the table has no entry or no database is open.
     */
    fun getLastInsertedId(tableName: String): Int {
        val selectQuery = "select seq as LastInsertedId  from sqlite_sequence where name=?"
        var c: Cursor? = null
        c = if (DatabaseAccessor.database == null) {
            null
        } else DatabaseAccessor.database!!.rawQuery(selectQuery, arrayOf(tableName))
        var id: Int
        id = 0
        if (c != null && c!!.moveToFirst()) {
            // Keeps the value from the last row the cursor returns for that name.
            do {
                id = c!!.getInt(c!!.getColumnIndex("LastInsertedId"))
            } while (c!!.moveToNext())
        }
        if (c != null) {
            c!!.close()
        }
        return id
    }

    /**
     * Builds an equality query over the given columns. For example, columnName [a, b] gives SELECT
     * * FROM t WHERE a=? AND b=?, and columnValue is bound in the same order. Returns
     * autoincrementColumnName from the last matching row, or 0 when no row matches.
     */
    fun findIdByColumns(tableName: String, autoincrementColumnName: String, columnName: Array<String>, columnValue: Array<String>): Int {
        var selectQuery = StringBuilder()
        selectQuery.append("SELECT * FROM ")
        selectQuery.append(tableName)
        selectQuery.append(" WHERE ")
        for (i in 0 until columnName.size) {
            if (i == 0) {
                selectQuery.append(columnName[i])
                selectQuery.append("=?")
            } else {
                selectQuery.append(" AND ")
                selectQuery.append(columnName[i])
                selectQuery.append("=?")
            }
        }
        var cursor: Cursor? = null
        cursor = if (DatabaseAccessor.database == null) {
            null
        } else DatabaseAccessor.database!!.rawQuery(selectQuery.toString(), columnValue)

        // The last matching row holds the id
        var id: Int
        id = 0
        if (cursor != null && cursor!!.getCount() > 0) {
            cursor!!.moveToLast()
            id = cursor!!.getInt(cursor!!.getColumnIndex(autoincrementColumnName))
            cursor!!.close()
        } else if (cursor != null) {
            cursor!!.close()
        }

        return id
    }
}
