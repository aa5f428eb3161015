/*
 * Serializable one-method callback; LoginFragment receives picked cached CDBs through it.
 */
package com.beltalia.emismobile.authenticationmanager.login

import java.io.Serializable

interface ResultCallback<T> : Serializable {
    fun onResult(result: T)
}
