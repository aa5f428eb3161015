/*
 * Holds the drawing screen's state in a SavedStateHandle and turns stored annotations into
 * drawable shapes. Most tool-bar flags and drawing properties are handle-backed, so they survive
 * process recreation, while the plain flags at the top of the class do not. loadShapes walks a
 * list of Annotation records and, for each known type, either deserialises its shapeCollectionJson
 * with Gson or rebuilds the shape from the annotation's own fields through AnnotationShapeFactory,
 * scaled by the two zoom factors. The result replaces the handle's "shapes" entry. Pencil
 * annotations filled by AnnotationStoreViewModel.populatePencilAnnotation carry that JSON, so
 * loadShapes takes the deserialising path for them.
 */
package com.beltalia.emismobile.templates.drawingstate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.AnnotationTypeEnum
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.entities.templates.AnnotationMode
import com.beltalia.emismobile.entities.templates.CurrentShape
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.templates.customview.drawingView.DrawingAnnotation
import com.beltalia.emismobile.templates.customview.drawingView.DrawingShape
import com.beltalia.emismobile.templates.customview.drawingView.LineShape
import com.beltalia.emismobile.templates.customview.drawingView.OvalShape
import com.beltalia.emismobile.templates.customview.drawingView.PathShape
import com.beltalia.emismobile.templates.format.AnnotationShapeFactory
import com.google.gson.reflect.TypeToken

class DrawingStateViewModel(
    val savedState: SavedStateHandle
) : ViewModel() {

    /**
     * These flags are created without the handle, so each starts with no value (observers see null
     * until it is set) and is lost when the process is recreated.
     */
    val isLoading = MutableLiveData<Boolean>()
    val isSaving = MutableLiveData<Boolean>()
    val isDeleting = MutableLiveData<Boolean>()
    val isEditing = MutableLiveData<Boolean>()
    val isVisible = MutableLiveData<Boolean>()
    val isEnabled = MutableLiveData<Boolean>()
    val isSelected = MutableLiveData<Boolean>()
    val isReady = MutableLiveData<Boolean>()
    val isChanged = MutableLiveData<Boolean>()
    val isLocked = MutableLiveData<Boolean>()
    val isHidden = MutableLiveData<Boolean>()
    val isRequired = MutableLiveData<Boolean>()
    val isValid = MutableLiveData<Boolean>()
    val isExpanded = MutableLiveData<Boolean>()
    val isFocused = MutableLiveData<Boolean>()
    val isRefreshing = MutableLiveData<Boolean>()
    val isCompleted = MutableLiveData<Boolean>()
    val isCancelled = MutableLiveData<Boolean>()
    val isSubmitted = MutableLiveData<Boolean>()

    /**
     * Tool-bar state: which tool, menu, colour and pen size is chosen. Kept in the handle, so an
     * open menu or a chosen tool survives recreation.
     */
    val freeSketchSelected: MutableLiveData<Boolean> = savedState.getLiveData("freeSketchSelected")
    /**
     * getLiveData returns null for a key that has never been set, not false, so observers must
     * treat null as unselected.
     */
    val lineSelected: MutableLiveData<Boolean> = savedState.getLiveData("lineSelected")
    val shapeSelected: MutableLiveData<Boolean> = savedState.getLiveData("shapeSelected")
    val shapeMenuOpen: MutableLiveData<Boolean> = savedState.getLiveData("shapeMenuOpen")
    val textMenuOpen: MutableLiveData<Boolean> = savedState.getLiveData("textMenuOpen")
    val penSizeMenuOpen: MutableLiveData<Boolean> = savedState.getLiveData("penSizeMenuOpen")
    val colourMenuOpen: MutableLiveData<Boolean> = savedState.getLiveData("colourMenuOpen")
    /**
     * Each colour option has its own key, and nothing in this class clears the other four when one
     * is set to true.
     */
    val colourOption1Selected: MutableLiveData<Boolean> = savedState.getLiveData("colourOption1Selected")
    val colourOption2Selected: MutableLiveData<Boolean> = savedState.getLiveData("colourOption2Selected")
    val colourOption3Selected: MutableLiveData<Boolean> = savedState.getLiveData("colourOption3Selected")
    val colourOption4Selected: MutableLiveData<Boolean> = savedState.getLiveData("colourOption4Selected")
    val colourOption5Selected: MutableLiveData<Boolean> = savedState.getLiveData("colourOption5Selected")
    /**
     * Pen sizes work the same way as the colour options: one independent key per size, with no
     * exclusivity enforced here.
     */
    val penSize2Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize2Selected")
    val penSize3Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize3Selected")
    val penSize4Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize4Selected")
    val penSize5Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize5Selected")
    val penSize7Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize7Selected")
    val penSize10Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize10Selected")
    val penSize13Selected: MutableLiveData<Boolean> = savedState.getLiveData("penSize13Selected")

    // Drawing specific states
    val componentId: String?
        get() = savedState["componentId"]

    /**
     * Anything stored in the handle must be a type a Bundle can hold, or saving the state fails
     * when the handle is persisted.
     */
    var currentAnnotation: Shape?
        get() = savedState["currentAnnotation"]
        set(value) = savedState.set("currentAnnotation", value)

    /**
     * The getter can return null when the key is unset, but the setter applies !!, so assigning
     * null throws a NullPointerException.
     */
    var paintStrokeWidth: Float?
        get() = savedState["paintStrokeWidth"]
        set(value) = savedState.set("paintStrokeWidth", value!!)

    var paintColor: Int?
        get() = savedState["paintColor"]
        set(value) = savedState.set("paintColor", value)

    /**
     * The zoom factors are read-only here and are null when absent, and that null is passed
     * straight into every AnnotationShapeFactory call in loadShapes.
     */
    val xAxisZoomFactor: Float?
        get() = savedState["xAxisZoomFactor"]

    val yAxisZoomFactor: Float?
        get() = savedState["yAxisZoomFactor"]

    var shapes: ArrayList<Shape>?
        get() = savedState["shapes"]
        set(value) = savedState.set("shapes", value)


    /**
     * The current shape, mode, text and font values are read and written only through the handle,
     * so each read returns what the last write stored, even across recreation.
     */
    var currentShape: CurrentShape?
        get() = savedState["currentShape"]
        set(value) = savedState.set("currentShape", value)

    var currentMode: AnnotationMode?
        get() = savedState["currentMode"]
        set(value) = savedState.set("currentMode", value)

    var currentText: DrawingAnnotation?
        get() = savedState["currentText"]
        set(value) = savedState.set("currentText", value)

    var fontStyle: String?
        get() = savedState["fontStyle"]
        set(value) = savedState.set("fontStyle", value)

    var fontSize: Int?
        get() = savedState["fontSize"]
        set(value) = savedState.set("fontSize", value)

    /**
     * Builds a fresh list, so previous shapes are never merged in, and stores it in one assignment
     * at the end. A null input stores an empty list rather than null. An annotation whose type
     * matches none of the seven branches is silently skipped. Input order is kept otherwise. For
     * example, [LINE with JSON, TEXT without JSON, an unknown type] stores two shapes: the
     * deserialised line and then the rebuilt text.
     */
    fun loadShapes(annotations: ArrayList<Annotation>?) {
        val shapesList = ArrayList<Shape>()
        if (annotations != null) {
            for (annotation in annotations) {
                val annotationType = annotation.annotationType
                val shapeCollectionJson = annotation.shapeCollectionJson

                when {
                    annotationType == AnnotationTypeEnum.LINE.value -> {
                        // Stored JSON takes priority over the annotation's geometry fields. The
                        // token gives Gson the concrete class to build, because a plain Class
                        // would lose nothing here but the token keeps every branch uniform.
                        val lineShape = if (shapeCollectionJson != null) {
                            JsonUtils.fromJson<LineShape>(shapeCollectionJson, LineTypeToken().type)
                        } else {
                            // The fallback builds the shape from the annotation's fields and zoom
                            // factors. The cast throws a ClassCastException if the factory returns
                            // some other shape type.
                            AnnotationShapeFactory.createLineShape(
                                annotation,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as LineShape
                        }
                        shapesList.add(lineShape)
                    }

                    annotationType == AnnotationTypeEnum.PENCIL.value -> {
                        val pencilShape = if (shapeCollectionJson != null) {
                            JsonUtils.fromJson<PathShape>(
                                shapeCollectionJson,
                                PencilTypeToken().type
                            )
                        } else {
                            // A pencil annotation without JSON is rebuilt as a polyline from its
                            // stored points through the factory.
                            AnnotationShapeFactory.createPolylineShape(
                                annotation,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as PathShape
                        }
                        shapesList.add(pencilShape)
                    }

                    annotationType == AnnotationTypeEnum.RECTANGLE.value -> {
                        val rectangleShape = if (shapeCollectionJson != null) {
                            // The rectangle and filled-rectangle tokens both name DrawingShape, so
                            // with JSON present the two branches behave the same. They differ only
                            // in the filled flag passed to the factory when JSON is absent.
                            JsonUtils.fromJson<DrawingShape>(
                                shapeCollectionJson,
                                RectangleTypeToken().type
                            )
                        } else {
                            // false asks the factory for an unfilled rectangle. The
                            // FILLED_RECTANGLE branch below passes true.
                            AnnotationShapeFactory.createRectangleShape(
                                annotation,
                                false,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as DrawingShape
                        }
                        shapesList.add(rectangleShape)
                    }

                    annotationType == AnnotationTypeEnum.FILLED_RECTANGLE.value -> {
                        val filledRectangleShape = if (shapeCollectionJson != null) {
                            JsonUtils.fromJson<DrawingShape>(
                                shapeCollectionJson,
                                FilledRectangleTypeToken().type
                            )
                        } else {
                            AnnotationShapeFactory.createRectangleShape(
                                annotation,
                                true,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as DrawingShape
                        }
                        shapesList.add(filledRectangleShape)
                    }

                    annotationType == AnnotationTypeEnum.ELLIPSE.value -> {
                        val ellipseShape = if (shapeCollectionJson != null) {
                            JsonUtils.fromJson<OvalShape>(shapeCollectionJson, EllipseTypeToken().type)
                        } else {
                            // Ellipses follow the rectangle pattern: both tokens name OvalShape,
                            // and the boolean chooses filled or unfilled only on the factory path.
                            AnnotationShapeFactory.createEllipseShape(
                                annotation,
                                false,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as OvalShape
                        }
                        shapesList.add(ellipseShape)
                    }

                    annotationType == AnnotationTypeEnum.FILLED_ELLIPSE.value -> {
                        val filledEllipseShape = if (shapeCollectionJson != null) {
                            JsonUtils.fromJson<OvalShape>(
                                shapeCollectionJson,
                                FilledEllipseTypeToken().type
                            )
                        } else {
                            AnnotationShapeFactory.createEllipseShape(
                                annotation,
                                true,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as OvalShape
                        }
                        shapesList.add(filledEllipseShape)
                    }

                    annotationType == AnnotationTypeEnum.TEXT.value -> {
                        val textAnnotation = if (shapeCollectionJson != null) {
                            JsonUtils.fromJson<DrawingAnnotation>(
                                shapeCollectionJson,
                                TextTypeToken().type
                            ).apply {
                                // Text restored from JSON is always shown unhighlighted, whatever
                                // highlight state was serialised with it.
                                highlighted = false
                            }
                        } else {
                            (AnnotationShapeFactory.createTextShape(
                                annotation,
                                xAxisZoomFactor,
                                yAxisZoomFactor
                            ) as DrawingAnnotation).apply {
                                // Text rebuilt from annotation fields starts highlighted, so after
                                // loading, only rebuilt texts appear highlighted.
                                highlighted = true
                            }
                        }
                        shapesList.add(textAnnotation)
                    }
                }
            }
        }
        // A single write through the shapes setter replaces the handle's previous list, so
        // observers of that key see one update per call, not one per shape.
        shapes = shapesList
    }

    // TypeTokens for each shape type
    class TextTypeToken : TypeToken<DrawingAnnotation>()
    /**
     * Each token is an anonymous-style subclass that captures its generic argument at runtime for
     * Gson. Rectangle and filled rectangle share DrawingShape, and ellipse and filled ellipse
     * share OvalShape.
     */
    class LineTypeToken : TypeToken<LineShape>()
    class PencilTypeToken : TypeToken<PathShape>()
    class RectangleTypeToken : TypeToken<DrawingShape>()
    class FilledRectangleTypeToken : TypeToken<DrawingShape>()
    class EllipseTypeToken : TypeToken<OvalShape>()
    class FilledEllipseTypeToken : TypeToken<OvalShape>()



}
