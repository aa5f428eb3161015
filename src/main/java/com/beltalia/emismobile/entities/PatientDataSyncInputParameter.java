/*
 * Declares an empty entity type with no fields or behaviour.
 */
package com.beltalia.emismobile.entities;

public class PatientDataSyncInputParameter {}
