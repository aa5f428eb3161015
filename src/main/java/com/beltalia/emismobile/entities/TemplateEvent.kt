/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.beltalia.emismobile.entities

class TemplateEvent
