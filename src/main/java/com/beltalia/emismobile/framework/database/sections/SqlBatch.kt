package com.beltalia.emismobile.framework.database.sections

class SqlBatch {

    /**
     * executionOrder defaults to 0 and statements starts empty until they are assigned.
     */
    var executionOrder: Int = 0

    var statements: ArrayList<String> = ArrayList()

}
