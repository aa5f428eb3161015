/*
 * Enum of eleven care-plan configuration fields, each carrying the label string held in apiValue;
 * no lookup is defined here.
 */
package com.beltalia.emismobile.entities.enums

enum class CarePlanConfigEnum(val apiValue: String) {
    ACTION_TITLE("Action title"),
    DESCRIPTION("Description/reason"),
    CODE("Code"),
    LINKED_DOCUMENTS("Linked document(s)"),
    DATE_CREATED("Date created"),
    ADDED_BY("Added by"),
    ORGANISATION("Organisation"),
    SERVICE("Service"),
    TEAM("Team"),
    ASSIGNED_TO("Assigned to"),
    ACTION_TEMPLATE("Action template")
}
