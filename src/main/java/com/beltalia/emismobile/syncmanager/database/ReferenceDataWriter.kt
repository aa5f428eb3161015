/*
 * Bulk-loads preparation reference data (keywords, preparations and dosages) and clears it again.
 * Each save method compiles one INSERT statement and opens a transaction. It then rebinds and
 * executes that statement once for each non-null list element, closes the statement and commits. A
 * null or empty list still opens and commits an empty transaction. deletePreparations empties
 * every table named in TypeNameLists.dosageTypes and adds up the reported counts.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.PreparationKeywordDataEntity
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.resources.TypeNameLists

class ReferenceDataWriter : DatabaseAccessor(), PreparationStore {

    override fun savePreparationKeywords(preparationKeywords: List<PreparationKeywordDataEntity>?) {
        var statement = CompiledStatement(currentDatabase, "INSERT INTO PreparationKeyword VALUES (?,?,?);")
        currentDatabase?.beginTransaction()

        // clearBindings resets every parameter before each row, so values bound for an earlier
        // element never carry over to the next one.
        preparationKeywords?.filterNotNull()?.forEach { keyword ->
            statement.clearBindings()
            statement.bindLong(2, keyword.keywordId.toLong())
            statement.bindString(3, keyword.keyword)
            statement.execute()
        }
        statement.close()

        currentDatabase?.setTransactionSuccessful()
        currentDatabase?.endTransaction()
    }

    override fun savePreparations(preparations: List<Preparation>?) {
        val statement = CompiledStatement(currentDatabase, "INSERT INTO Preparation VALUES (?,?,?,?);")
        currentDatabase?.beginTransaction()

        preparations?.filterNotNull()?.forEach { preparation ->
            statement.clearBindings()
            statement.bindLong(2, preparation.preparationId.toLong())
            statement.bindString(3, preparation.term)
            statement.bindString(4, preparation.unitOfMeasure)

            statement.execute()
        }

        statement.close()

        currentDatabase?.setTransactionSuccessful()
        currentDatabase?.endTransaction()

    }

    override fun saveDosages(dosages: List<Dosage>?) {
        val statement = CompiledStatement(
                currentDatabase,
                "INSERT INTO Dosage(Text,Quantity) VALUES (?,?);")

        currentDatabase?.beginTransaction()

        dosages?.filterNotNull()?.forEach { dosage ->
            statement.clearBindings()
            statement.bindString(1, dosage.text)

            // The quantity is bound through the wrapped statement directly; when that is null the
            // bind is skipped, and the parameter stays NULL after clearBindings.
            statement.statement?.bindDouble(2, dosage.quantity.toDouble())
            statement.execute()
        }

        statement.close()

        currentDatabase?.setTransactionSuccessful()
        currentDatabase?.endTransaction()

    }

    /**
     * Deletes all rows of every preparation reference table and returns the number of deleted rows
     */
    override fun deletePreparations(): Int {
        var totalDeletedRows = 0

        // Each table is deleted with no where clause. A null result adds nothing, so tables
        // reporting 3, null and 5 give a total of 8.
        TypeNameLists.dosageTypes.forEach { tableName ->
            deleteRows(tableName, null, null)?.let { totalDeletedRows += it }
        }

        return totalDeletedRows
    }
}
