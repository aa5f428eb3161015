package com.beltalia.emismobile.framework.commandcentre

class CommandResult {
    var errorMessage: String? = null
    private var storedValue: Any? = null

    /**
     * The command's output, read by the caller of CommandRunner; null until a command sets it, and
     * a null assignment leaves it unchanged.
     */
    var value: Any?
        get() = storedValue
        @JvmName("assignValue")
        set(newValue) {
            if (newValue != null) storedValue = newValue
        }

    /**
     * Only non-null values are accepted; value stays null until this is called.
     */
    fun setValue(newValue: Any) {
        storedValue = newValue
    }
}
