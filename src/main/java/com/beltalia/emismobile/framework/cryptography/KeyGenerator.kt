/*
 * Declares a function that is implemented in native code and maps a parameter to a key string.
 */
package com.beltalia.emismobile.framework.cryptography

object KeyGenerator {
    external fun getKey(param:String?):String
}
