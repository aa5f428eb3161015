/*
 * Holds an image identifier and the shapes drawn on that image.
 */
package com.beltalia.emismobile.carerecord.consultation.entity

import com.beltalia.emismobile.entities.annotation.Shape

class AnnotationUIModel {
    var imageGuid: String? = null
    var shapes: List<Shape>? = null
}
