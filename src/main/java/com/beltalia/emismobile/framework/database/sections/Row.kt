package com.beltalia.emismobile.framework.database.sections

class Row {

    /**
     * id defaults to 0 and items starts empty until they are assigned.
     */
    var id: Int = 0

    var items: ArrayList<String> = ArrayList()

}
