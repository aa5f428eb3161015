/*
 * Has no members of its own, so code recognises it purely by its type.
 */
package com.beltalia.emismobile.entities

class PersonalDetailHeader : PersonalDetailsListItem()
