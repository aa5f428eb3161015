/*
 * Serializable single-method hook that receives an untyped result, possibly null.
 */
package com.beltalia.emismobile.framework.appinfo

import java.io.Serializable

interface Callback : Serializable {

    fun onResult(data: Any?)
}
