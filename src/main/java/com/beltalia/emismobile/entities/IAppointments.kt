/*
 * Declares an empty interface with no members to implement.
 */
package com.beltalia.emismobile.entities

interface IAppointments {

}
