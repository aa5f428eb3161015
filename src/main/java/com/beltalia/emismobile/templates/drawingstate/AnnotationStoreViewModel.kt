package com.beltalia.emismobile.templates.drawingstate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.AnnotationConfigureData
import com.beltalia.emismobile.entities.annotation.AnnotationTypeEnum
import com.beltalia.emismobile.entities.annotation.Point
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.templates.customview.drawingView.DrawingAnnotation
import com.beltalia.emismobile.templates.customview.drawingView.DrawingShape
import com.beltalia.emismobile.templates.customview.drawingView.LineShape
import com.beltalia.emismobile.templates.customview.drawingView.OvalShape
import com.beltalia.emismobile.templates.customview.drawingView.PathShape
import com.beltalia.emismobile.templates.data.TemplateRepositoryFactory
import com.google.gson.reflect.TypeToken
import java.util.Locale

/**
 * ViewModel holding annotation data state for a drawing.
 * Handles:
 * - Storage and retrieval of drawing annotations
 * - Conversion of pencil shapes into saveable annotations
 * - Zoom factors for drawing scaling
 * - Problem entries
 */
class AnnotationStoreViewModel(
    var savedState: SavedStateHandle
) : ViewModel() {

    /**
     * Live data holding annotation configuration data keyed by string.
     */
    val annotationConfigData = MutableLiveData<MutableMap<String?, AnnotationConfigureData>>()

    /**
     * Updates or sets annotations in persistent storage
     * @param value Map containing categorized lists of annotations
     */
    fun setAnnotations(value: MutableMap<String?, ArrayList<Annotation>>) {
        savedState.set("Annotations", value)
    }

    /**
     * Retrieves current annotations from persistent storage
     * @return Map of annotation categories to their respective lists, or null if not set
     */
    fun getAnnotations(): MutableMap<String?, ArrayList<Annotation>>? = savedState.get("Annotations")

    /**
     * Stores problem entries associated with the drawing
     * @param value List of problem entries
     */
    private fun setProblemEntries(value: ArrayList<ProblemsEntry>?){
        savedState.set("problemEntry", value)
    }

    /**
     * Retrieves stored problem entries
     * @return List of problem entries or null if none are set
     */
    fun getProblemEntries(): ArrayList<ProblemsEntry>? = savedState.get("problemEntry")

    /**
     * Gets horizontal zoom factor for drawing scaling
     * @return Current x-axis zoom factor or null if not set
     */
    fun getXZoomFactor(): Float? = savedState.get("xZoomFactor")

    /**
     * Gets vertical zoom factor for drawing scaling
     * @return Current y-axis zoom factor or null if not set
     */
    fun getYZoomFactor(): Float? = savedState.get("yZoomFactor")

    /**
     * Retrieves existing problem entries or loads them from the repository if not set.
     * Loaded entries are passed through AppUtils.buildColoredSpans before being stored.
     *
     * @return Stored list of problem entries or null if none are stored
     */
    fun getOrLoadProblemEntries(): ArrayList<ProblemsEntry>? {
        // Loads at most once. While savedState holds a non-null list, even an empty one, the
        // repository is not queried again.
        if (this.getProblemEntries() == null) {
            val repository = TemplateRepositoryFactory.createRepository()
            // With no cached patient, a null internalId is passed to getProblems.
            val patient = UserSessionCache.patient
            val problemEntries: ArrayList<ProblemsEntry> =
                repository.getProblems(patient?.internalId)
            setProblemEntries(AppUtils.buildColoredSpans(problemEntries))
        }
        return this.getProblemEntries()
    }

    companion object {
        /**
         * Fills an annotation from a pencil (freehand drawing) shape
         * @param pencilShape The pencil shape to read from
         * @param annotation The annotation object to be updated
         * @param newPageNo One less than the z-order given to the annotation
         */
        @JvmStatic
        fun populatePencilAnnotation(
            pencilShape: PathShape,
            annotation: Annotation,
            newPageNo: Int
         ) {
            // The full shape is kept as JSON, so DrawingStateViewModel.loadShapes can restore it
            // exactly rather than rebuilding it from the fields below.
            annotation.shapeCollectionJson = JsonUtils.toJson(pencilShape)
            annotation.colour1 = colorToHex(pencilShape.createPaint().color)
            // zOrder is newPageNo + 1, e.g. 4 gives 5.
            annotation.zOrder = newPageNo + 1
            // The stroke width is truncated toward zero, e.g. 3.7 is stored as "3".
            annotation.penSize = pencilShape.createPaint().strokeWidth.toInt().toString()
            annotation.annotationType = AnnotationTypeEnum.PENCIL.value
            annotation.typeEnum = AnnotationTypeEnum.PENCIL.typeValue

            // Start and end points are set only when there is at least one point. Otherwise the
            // annotation keeps the values it already had. With a single point, start and end are
            // equal.
            pencilShape.points?.let { points ->
                if (points.isNotEmpty()) {
                    annotation.startPoint = Point(points[0].x.toInt(), points[0].y.toInt())
                    annotation.endPoint = points[points.size - 1].let {
                        Point(it.x.toInt(), it.y.toInt())
                    }
                }
            }

            // Coordinates are truncated to Int, e.g. (10.9, -2.5) becomes (10, -2). A null point
            // list yields an empty list.
            val pointList = ArrayList<Point>()
            pencilShape.points?.forEach { point ->
                pointList.add(Point(point.x.toInt(), point.y.toInt()))
            }

            annotation.points = pointList
        }

        /**
         * Converts Android color integer to HTML/CSS hex color string format
         * @param color Android color integer value
         * @return String in format "#FFRRGGBB"
         */
        @JvmStatic
        fun colorToHex(color: Int): String {
            // Example: 0xFF3366CC gives "ff3366cc". Dropping the first two characters leaves
            // "3366cc", and the result is "#FF3366CC". The input alpha is always replaced by FF.
            var hex = Integer.toHexString(color)
            hex = hex.substring(2)
            val finalString = "#FF" + hex.uppercase(Locale.getDefault())
            return finalString
        }
    }


    // TypeTokens for each shape type
    class TextTypeToken : TypeToken<DrawingAnnotation>()
    /**
     * These match the tokens in DrawingStateViewModel. Subclassing keeps the type argument
     * available to Gson at runtime.
     */
    class LineTypeToken : TypeToken<LineShape>()
    class PencilTypeToken : TypeToken<PathShape>()
    class RectangleTypeToken : TypeToken<DrawingShape>()
    class FilledRectangleTypeToken : TypeToken<DrawingShape>()
    class EllipseTypeToken : TypeToken<OvalShape>()
    class FilledEllipseTypeToken : TypeToken<OvalShape>()
}
