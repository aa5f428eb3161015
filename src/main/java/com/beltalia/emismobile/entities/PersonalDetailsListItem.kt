/*
 * Acts as the sealed root of these list rows, so a when over it can cover every subtype. The empty
 * companion object gives extension functions a place to attach.
 */
package com.beltalia.emismobile.entities

sealed class PersonalDetailsListItem {
    companion object
}
