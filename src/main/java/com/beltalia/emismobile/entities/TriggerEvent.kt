/*
 * Lists the trigger events as enum constants, each carrying a value string identical to its
 * constant name.
 */
package com.beltalia.emismobile.entities

enum class TriggerEvent(val value: String) {
    SwapPatient("SwapPatient"),
    LoadMedicalRecord("LoadMedicalRecord"),
    BookAppointment("BookAppointment"),
    ArrivePatient("ArrivePatient"),
    AddConsultation("AddConsultation"),
    AddDrug("AddDrug"),
    IssueDrug("IssueDrug"),
    ViewLabReportInWorkflowManager("ViewLabReportInWorkflowManager");
}
