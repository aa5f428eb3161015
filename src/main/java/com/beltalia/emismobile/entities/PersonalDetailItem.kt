/*
 * Another PersonalDetailsListItem subtype with no members, told apart from the others only by its
 * type.
 */
package com.beltalia.emismobile.entities

class PersonalDetailItem : PersonalDetailsListItem() {
}
