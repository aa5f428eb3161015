package com.beltalia.emismobile.entities

/**
 * Marks the screen that asks for a patient's shared-data consent (BaseDrawerActivity).
 */
interface SharedDataConsentListener
