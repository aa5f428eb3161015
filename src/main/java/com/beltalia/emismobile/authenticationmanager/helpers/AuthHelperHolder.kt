/*
 * Declares a singleton object that has no members or behaviour.
 */
package com.beltalia.emismobile.authenticationmanager.helpers

object AuthHelperHolder
