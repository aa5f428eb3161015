/*
 * Declares ResultListener as an interface with no members, so implementing it adds no methods.
 */
package com.beltalia.emismobile.entities

interface ResultListener
