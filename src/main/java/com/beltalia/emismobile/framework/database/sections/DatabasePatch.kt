package com.beltalia.emismobile.framework.database.sections

/**
 * One Patch element: version is its DatabaseVersion and batches are its SqlBatch elements.
 */
class DatabasePatch {

    var version: Int = 0
    var batches: ArrayList<SqlBatch> = ArrayList()

}
