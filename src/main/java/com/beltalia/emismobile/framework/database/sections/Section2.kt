package com.beltalia.emismobile.framework.database.sections

/**
 * count is a separate field and does not track the size of rows.
 */
class Section2 {

    var count: Int = 0
    var rows: ArrayList<Row> = ArrayList()

}
