/*
 * Callback receiving an old order list and a nullable new one.
 */
package com.beltalia.emismobile.templates

interface ComponentOrderListener {

    fun onOrderChanged(oldOrder: ArrayList<Int>, newOrder: ArrayList<Int>?)
}
