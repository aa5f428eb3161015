/*
 * Wraps a compiled SQLCipher statement so that binding, executing and closing do nothing when no
 * database was supplied. Callers bind values, execute, then close.
 */
package com.beltalia.emismobile.framework.database

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteStatement

class CompiledStatement(sqliteDatabase: SQLiteDatabase?, sql: String?) {
    private val sqliteDatabase: SQLiteDatabase?
    var statement: SQLiteStatement? = null

    init {
        this.sqliteDatabase = sqliteDatabase

        if (this.sqliteDatabase != null) {
            // Without a database no statement is compiled
            statement = sqliteDatabase!!.compileStatement(sql)
        }
    }

    /**
     * A null value binds SQL NULL instead of a string. Indexes follow SQLite numbering, which
     * starts at 1.
     */
    fun bindString(index: Int, value: String?) {
        if (value != null && statement != null) {
            statement!!.bindString(index, value)
        } else if (statement != null) {
            statement!!.bindNull(index)
        }
    }

    fun bindLong(index: Int, value: Long) {
        if (statement != null) {
            statement!!.bindLong(index, value)
        }
    }

    /**
     * Clears all bound values so the same statement can be bound again and run again.
     */
    fun clearBindings() {
        if (statement != null) {
            statement!!.clearBindings()
        }
    }

    fun execute() {
        if (statement != null) {
            statement!!.execute()
        }
    }

    fun close() {
        if (statement != null) {
            statement!!.close()
        }
    }

}
