/*
 * Lists the twelve kinds of template component, from free text and pick lists to blood pressure,
 * sections, links and annotations.
 */
package com.beltalia.emismobile.entities.templates

enum class ComponentType {
    FreeText,
    SingleText,
    SingleCode,
    DiaryEntry,
    CodePickList,
    TextPickList,
    YesNoPrompt,
    BloodPressure,
    Section,
    Hyperlink,
    Information,
    Annotation
}
