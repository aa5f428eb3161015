/*
 * Supplies a single integer index on request through getIndex.
 */
package com.beltalia.emismobile.templates

interface IndexProvider {

    fun getIndex(): Int
}
