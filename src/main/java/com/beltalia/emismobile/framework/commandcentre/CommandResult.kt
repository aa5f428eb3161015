package com.beltalia.emismobile.framework.commandcentre

class CommandResult {
    var errorMessage: String? = null
    private var value: Any? = null

    /**
     * Only non-null values are accepted; value stays null until this is called.
     */
    fun setValue(newValue: Any) {
        value = newValue
    }
}
