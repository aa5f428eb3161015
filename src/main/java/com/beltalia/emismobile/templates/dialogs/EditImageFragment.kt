/*
 * Runs an image annotation editor: toolbar menu and mode flags and the shape list live in
 * DrawingStateViewModel, the annotation view draws and edits shapes, and text labels are separate
 * ConstraintLayouts laid over it in the container. onViewCreated wires every control, loads the
 * component's stored annotations only while the view model has no shapes, and rebuilds text
 * layouts each time. Dragging a text layout copies its new rectangle into the matching
 * DrawingAnnotation. Saving turns each non-null shape into an Annotation stored under componentId
 * in AnnotationStoreViewModel, then closeEditor removes this fragment and shows the template pager
 * again.
 */
package com.beltalia.emismobile.templates.dialogs

import kotlinx.coroutines.delay
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.AnnotationTypeEnum
import com.beltalia.emismobile.entities.annotation.Point
import com.beltalia.emismobile.entities.enums.FontEnum
import com.beltalia.emismobile.entities.enums.FontSizeEnum
import com.beltalia.emismobile.entities.templates.AnnotationMode
import com.beltalia.emismobile.entities.templates.CurrentShape
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.adapter.GenericSpinnerAdapter
import com.beltalia.emismobile.templates.binding.AnnotationEditBinding
import com.beltalia.emismobile.templates.binding.EditImageToolsBinding
import com.beltalia.emismobile.templates.customview.drawingView.DrawingAnnotation
import com.beltalia.emismobile.templates.customview.drawingView.LineShape
import com.beltalia.emismobile.templates.customview.drawingView.OvalShape
import com.beltalia.emismobile.templates.customview.drawingView.PathShape
import com.beltalia.emismobile.templates.customview.drawingView.DrawingShape
import com.beltalia.emismobile.templates.customview.drawingView.ShapeListener
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel
import com.beltalia.emismobile.templates.format.AnnotationShapeFactory
import kotlinx.coroutines.launch
import kotlin.math.abs

public class EditImageFragment : Fragment(), View.OnClickListener  ,
    AdapterView.OnItemSelectedListener  , Action,
    ShapeListener {

    /**
     * Set in onCreateView; every other method reads it, so none may run before the view exists.
     */
    private lateinit var editImageBinding: AnnotationEditBinding
    /**
     * Created in onViewCreated; its SavedStateHandle keeps componentId and the image guid, and as
     * a ViewModel it keeps the shapes and flags across configuration changes.
     */
    private var viewModel: DrawingStateViewModel? = null
    private var guid: String?=null
    private var contentBinding: EditImageToolsBinding?=null
    private var fontSizeSpinner :  AppCompatSpinner?=null
    private var fontSpinner :  AppCompatSpinner?=null
    /**
     * Null unless the "Template" fragment is found; while null, saving stores nothing but the
     * editor still closes.
     */
    private var annotationViewModel: AnnotationStoreViewModel? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated through data binding so the toolbar binding and the annotation view can be
        // reached without lookups.
        editImageBinding = DataBindingUtil.inflate<AnnotationEditBinding>(
            inflater,
            R.layout.edit_image_fragment, container, false
        )

        return editImageBinding.root

    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Records the screen once per fragment creation.
            AnalyticsHelper.trackScreen(it, "Edit Annotation Screen")
        }
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this the options menu callbacks are not called and the save item stays hidden.
        setHasOptionsMenu(true)
        // The cast requires the host to be an BaseDrawerActivity. The factory keeps editor
        // state in a SavedStateHandle across recreation.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(
                (context as BaseDrawerActivity).application,
                this
            )
        )
            .get(DrawingStateViewModel::class.java)

        if(context is BaseDrawerActivity){
            val activity  = (context as BaseDrawerActivity)
            // Raised here and lowered again in onDestroy.
            activity.flagViewModel?.flag?.value = true
            // The store lives in TemplatePagerFragment's scope, so annotations saved here can
            // still be read there after this fragment is gone.
            val fragment = activity.supportFragmentManager.findFragmentByTag("Template")
            if(fragment!=null && fragment is TemplatePagerFragment){
               annotationViewModel =  ViewModelProvider(fragment).get(AnnotationStoreViewModel::class.java)
            }
        }

        val args = requireArguments()

        val imageGuid  =    args.getString("imageGuid")
        guid =imageGuid
        // Stored in the saved state so it outlives process death; the guid field keeps its own
        // copy.
        imageGuid?.let { viewModel?.savedState?.set("selectedImageGuid", it) }

        // Only set when absent, so the saved componentId wins after recreation; a missing argument
        // stores null.
        if (viewModel?.componentId == null) {
            viewModel?.let { it.savedState.set("componentId", arguments?.getString("componentId")) }
        }


        if (context is BaseDrawerActivity) {
            val baseActivity = (context as BaseDrawerActivity)
            val actionBar = baseActivity.delegate.supportActionBar
            // restoreTitle puts back the template's name when the editor closes.
            actionBar?.title = getString(R.string.edit_image)
        }


        contentBinding = editImageBinding.toolbarBinding

        fontSizeSpinner = contentBinding?.fontSizeSpinner
        fontSpinner = contentBinding?.fontSpinner

        setFontStateFlags(true)
        // Restores the colour indicator tint from a colour chosen before recreation; with none
        // stored, the layout's tint stays.
        viewModel?.let {
            it.paintColor?.let {
                editImageBinding.toolbarBinding.colourIndicator.drawable.setTint(it)
            }
        }

        // All toolbar controls route to this fragment's onClick, which switches on the view id.
        contentBinding?.freeSketchLayout?.setOnClickListener(this)

        contentBinding?.lineLayout?.setOnClickListener(this)
        contentBinding?.textMenuLayout?.setOnClickListener(this)
        contentBinding?.shapeMenuLayout?.setOnClickListener(this)
        contentBinding?.penSizeMenuLayout?.setOnClickListener(this)

        contentBinding?.colourMenuLayout?.setOnClickListener(this)
        contentBinding?.deleteShapeLayout?.setOnClickListener(this)
        contentBinding?.ellipseLayout?.setOnClickListener(this)

        contentBinding?.filledEllipseLayout?.setOnClickListener(this)
        contentBinding?.rectangleLayout?.setOnClickListener(this)
        contentBinding?.filledRectangleLayout?.setOnClickListener(this)

        contentBinding?.penSize2Layout?.setOnClickListener(this)
        contentBinding?.penSize3Layout?.setOnClickListener(this)
                contentBinding?.penSize4Layout?.setOnClickListener(this)

        contentBinding?.penSize5Layout?.setOnClickListener(this)
        contentBinding?.penSize7Layout?.setOnClickListener(this)
        contentBinding?.penSize10Layout?.setOnClickListener(this)
        contentBinding?.penSize13Layout?.setOnClickListener(this)

        contentBinding?.colourOption1?.setOnClickListener(this)

        contentBinding?.colourOption2?.setOnClickListener(this)
        contentBinding?.colourOption3?.setOnClickListener(this)
        contentBinding?.colourOption4?.setOnClickListener(this)
        contentBinding?.colourOption5?.setOnClickListener(this)

        // Both spinners feed onItemSelected, which writes the chosen font and size into the view
        // model.
        fontSpinner?.onItemSelectedListener = this
        fontSizeSpinner?.onItemSelectedListener =this


        contentBinding?.addTextLayout?.setOnClickListener(this)


        context?.let {

            // The spinners list every FontEnum and FontSizeEnum value; the adapters need a
            // context, so none are set without one.
            val fontList = FontEnum.values
            val fontSizeList = FontSizeEnum.values

            val fontListAdapter = GenericSpinnerAdapter(it, fontList)
            val fontSizeListAdapter = GenericSpinnerAdapter(it, fontSizeList)

            fontSpinner?.adapter = fontListAdapter
            fontSizeSpinner?.adapter = fontSizeListAdapter

        }
        // On the first run the spinner's current item becomes the default; otherwise the spinner
        // is moved to the stored value, and an unknown value leaves it where it is.
        if (viewModel?.fontStyle == null) {
            viewModel?.fontStyle = FontEnum.getValueForIndex(fontSpinner?.selectedItemPosition)
        } else {
            FontEnum.getIndexForValue(viewModel?.fontStyle)?.let {
                fontSpinner?.setSelection(it)
            }
        }

        if (viewModel?.fontSize == null) {
            viewModel?.fontSize = FontSizeEnum.getValueForIndex(fontSizeSpinner?.selectedItemPosition)
        } else {
            FontSizeEnum.getIndexForValue(viewModel?.fontSize)?.let {
                fontSizeSpinner?.setSelection(it)
            }
        }


        // With the lifecycle owner set, LiveData flags in the view model update the toolbar
        // bindings as they change.
        contentBinding?.setViewModel(viewModel)
        contentBinding?.lifecycleOwner = viewLifecycleOwner

        // Shapes are null only before the first load, so stored annotations for this componentId
        // are read once; after recreation the view model's shapes are kept as they are.
        if (viewModel?.shapes == null) {
            viewModel?.loadShapes(
                annotationViewModel?.getAnnotations()?.get(viewModel?.componentId)
            )
            editImageBinding.annotationView.invalidate()
        }

        // Selection changes drive the delete button and the pen size options.
        viewModel?.shapeSelected?.observe(
            viewLifecycleOwner
        ) { this.onShapeSelectionChanged(it) }

        // Each DrawingAnnotation gets a fresh layout, placed back at its stored bounds through
        // addTextView.
        restoreTextShapes()

        // A restored EditImageDialog comes back without its listener, so it is reattached here.
        // The tag must match the one used in showTextDialog.
        val fragment = childFragmentManager.findFragmentByTag("Text_bottom_sheet_dialog")
        if(fragment is EditImageDialog){
            fragment.setOnTextAddListener(this)
        }


    }

    // Enables or disables the pen size options.
    private fun setFontStateFlags(isEnabled: Boolean) {
        contentBinding?.setPenSizeEnabled(isEnabled)
        context?.let {
            contentBinding?.penSizeLabel?.let { label ->
                val drawable = if (isEnabled) {
                    // The arrow shows only while enabled, in a variant matching the dark or light
                    // theme; null removes it.
                    ContextCompat.getDrawable(
                        it,
                        if (AppUtils.isDarkTheme()) R.drawable.pen_size_arrow_dark else R.drawable.pen_size_arrow_light
                    )
                } else {
                    null
                }
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
            }
        }
        contentBinding?.penSizeMenuLayout?.isEnabled = isEnabled
        // Disabling also hides the options and clears their open flag.
        if (!isEnabled) {
            contentBinding?.penSizeOptionsLayout?.visibility = View.GONE
            viewModel?.penSizeMenuOpen?.value = false
        }
    }


    private fun restoreTextShapes() {
        viewModel?.shapes?.let { shapes ->
            for (shape in shapes) {

                if (shape is DrawingAnnotation) {
                    // Arguments go by position: order is passed as the colour, tag as the font
                    // name and groupId as the font size. The shape itself is passed too, so
                    // bindTextShape moves the new layout back to its stored bounds.
                    addTextView(
                        shape.label, shape.order, shape, shape.tag, shape.groupId
                    )
                }

            }
        }


    }

    private fun onShapeSelectionChanged(it: Boolean?) {
        it?.let {

            contentBinding?.setShapeSelected(it)
            contentBinding?.deleteShapeLayout?.isEnabled = it
            // With a shape selected, pen sizes stay enabled only when currentAnnotation.isFilled()
            // is false; a filled shape or a null annotation (null == false is false) disables
            // them. With nothing selected they are enabled again.
            if (it) {
                setFontStateFlags(viewModel?.currentAnnotation?.isFilled() == false)
                return
            }

            setFontStateFlags(true)

        }
    }

    override fun onClick(view: View?) {

        // Each menu and mode button toggles: when its flag is already true, setModeStateFlags
        // clears every flag; otherwise it sets only its own, closing any other menu. For example,
        // pressing the shape menu while the text menu is open opens the shape menu and closes the
        // text menu.
        when (view?.id) {
            R.id.free_sketch_layout -> {
                // A null value counts as off, as in the checks below.
                if (viewModel?.freeSketchSelected?.value != null
                    && viewModel?.freeSketchSelected?.value != false) {
                    setModeStateFlags(false, false, false, false, false, false)
                } else {
                    setModeStateFlags(false, false, false, false, false, true)
                }
                editImageBinding.annotationView.beginShape(CurrentShape.FreeSketch, false)
            }

            R.id.line_layout -> {
                if (viewModel?.lineSelected?.value != null
                    && viewModel?.lineSelected?.value != false) {
                    setModeStateFlags(false, false, false, false, false, false)
                } else {
                    setModeStateFlags(false, false, false, false, true, false)
                }
                editImageBinding.annotationView.beginShape(CurrentShape.Line, true)
            }

            R.id.text_menu_layout -> {
                if (viewModel?.textMenuOpen?.value != null
                    && viewModel?.textMenuOpen?.value != false) {
                    setModeStateFlags(false, false, false, false, false, false)
                    // Returning here keeps the line below from reopening the menu.
                    return
                }
                setModeStateFlags(true, false, false, false, false, false)
            }

            R.id.shape_menu_layout -> {
                if (viewModel?.shapeMenuOpen?.value != null
                    && viewModel?.shapeMenuOpen?.value != false) {
                    setModeStateFlags(false, false, false, false, false, false)
                    return
                }
                setModeStateFlags(false, true, false, false, false, false)
            }

            R.id.pen_size_menu_layout -> {
                if (viewModel?.penSizeMenuOpen?.value != null
                    && viewModel?.penSizeMenuOpen?.value != false) {
                    setModeStateFlags(false, false, false, false, false, false)
                    return
                }
                setModeStateFlags(false, false, true, false, false, false)
            }

            R.id.colour_menu_layout -> {
                if (viewModel?.colourMenuOpen?.value != null
                    && viewModel?.colourMenuOpen?.value != false) {
                    setModeStateFlags(false, false, false, false, false, false)
                    return
                }
                setModeStateFlags(false, false, false, true, false, false)
            }

            R.id.delete_shape_layout -> {
                val annotationView = editImageBinding.annotationView
                // Removes the annotation view's selected shape and clears the toolbar's selection
                // state by hand.
                annotationView.removeSelectedShape()
                annotationView.invalidate()
                contentBinding?.setShapeSelected(false)
                contentBinding?.deleteShapeLayout?.isEnabled = false
            }

            R.id.filled_ellipse_layout -> {
                // Choosing a shape starts it in the annotation view and closes the shape menu; the
                // filled and outline variants differ only in beginShape's second argument.
                editImageBinding.annotationView.beginShape(CurrentShape.Ellipse, true)
                viewModel?.shapeMenuOpen?.value = false
            }

            R.id.filled_rectangle_layout -> {
                editImageBinding.annotationView.beginShape(CurrentShape.Rectangle, true)
                viewModel?.shapeMenuOpen?.value = false
            }

            R.id.ellipse_layout -> {
                editImageBinding.annotationView.beginShape(CurrentShape.Ellipse, false)
                viewModel?.shapeMenuOpen?.value = false
            }

            R.id.rectangle_layout -> {
                editImageBinding.annotationView.beginShape(CurrentShape.Rectangle, false)
                viewModel?.shapeMenuOpen?.value = false
            }

            R.id.pen_size_2_layout -> {
                // The width is stored in the view model before applyStrokeWidth runs, and
                // setShapeStateFlags then marks this size alone and closes the menu. The other
                // sizes follow the same steps.
                viewModel?.paintStrokeWidth = 2.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(true, false, false, false, false, false, false)
            }

            R.id.pen_size_3_layout -> {
                viewModel?.paintStrokeWidth = 3.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(false, true, false, false, false, false, false)
            }

            R.id.pen_size_4_layout -> {
                viewModel?.paintStrokeWidth = 4.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(false, false, true, false, false, false, false)
            }

            R.id.pen_size_5_layout -> {
                viewModel?.paintStrokeWidth = 5.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(false, false, false, true, false, false, false)
            }

            R.id.pen_size_7_layout -> {
                viewModel?.paintStrokeWidth = 7.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(false, false, false, false, true, false, false)
            }

            R.id.pen_size_10_layout -> {
                viewModel?.paintStrokeWidth = 10.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(false, false, false, false, false, true, false)
            }

            R.id.pen_size_13_layout -> {
                viewModel?.paintStrokeWidth = 13.0f
                editImageBinding.annotationView.applyStrokeWidth()
                setShapeStateFlags(false, false, false, false, false, false, true)
            }

            R.id.colour_option_1 -> {
                // Stores the colour and tints the indicator, then applies it and marks this option
                // alone; the other options repeat this with their own colour resource.
                context?.let {
                    viewModel?.paintColor = ContextCompat.getColor(it, R.color.annotation_colour_1)
                    editImageBinding.toolbarBinding.colourIndicator.drawable
                        .setTint(ContextCompat.getColor(it, R.color.annotation_colour_1))
                }
                editImageBinding.annotationView.applyColor()
                setDrawStateFlags(true, false, false, false, false)
            }

            R.id.colour_option_2 -> {
                context?.let {
                    viewModel?.paintColor = ContextCompat.getColor(it, R.color.annotation_colour_2)
                    editImageBinding.toolbarBinding.colourIndicator.drawable
                        .setTint(ContextCompat.getColor(it, R.color.annotation_colour_2))
                }
                editImageBinding.annotationView.applyColor()
                setDrawStateFlags(false, true, false, false, false)
            }

            R.id.colour_option_3 -> {
                context?.let {
                    viewModel?.paintColor = ContextCompat.getColor(it, R.color.annotation_colour_3)
                    editImageBinding.toolbarBinding.colourIndicator.drawable
                        .setTint(ContextCompat.getColor(it, R.color.annotation_colour_3))
                }
                editImageBinding.annotationView.applyColor()
                setDrawStateFlags(false, false, true, false, false)
            }

            R.id.colour_option_4 -> {
                context?.let {
                    viewModel?.paintColor = ContextCompat.getColor(it, R.color.annotation_colour_4)
                    editImageBinding.toolbarBinding.colourIndicator.drawable
                        .setTint(ContextCompat.getColor(it, R.color.annotation_colour_4))
                }
                editImageBinding.annotationView.applyColor()
                setDrawStateFlags(false, false, false, true, false)
            }

            R.id.colour_option_5 -> {
                context?.let {
                    viewModel?.paintColor = ContextCompat.getColor(it, R.color.annotation_colour_5)
                    editImageBinding.toolbarBinding.colourIndicator.drawable
                        .setTint(ContextCompat.getColor(it, R.color.annotation_colour_5))
                }
                editImageBinding.annotationView.applyColor()
                setDrawStateFlags(false, false, false, false, true)
            }

            R.id.add_text_layout -> {
                // The edit buttons act only while currentText is set, so clearing it makes them do
                // nothing until a text shape becomes current again.
                viewModel?.currentText = null
                showTextDialog()
                viewModel?.textMenuOpen?.value = false
            }

            R.id.menu_save_text -> {
                // Save tracks the event, stores annotations when a store exists and always closes
                // the editor.
                activity?.let {
                    AnalyticsHelper.trackScreen(it, "Annotation Save")
                }
                annotationViewModel?.let { annotationStore ->
                    saveAnnotations(annotationStore)
                }
                closeEditor()
            }
        }
    }

    // Converts the drawn shapes into annotations and stores them under the current component.
    private fun saveAnnotations(annotationStore: AnnotationStoreViewModel) {
        // Shapes and componentId come from the view model; a null shape list saves an empty list.
        val shapes = viewModel?.shapes
        val componentId = viewModel?.componentId
        // A fresh list is built on each save, so the store's list for this component is replaced
        // rather than merged.
        val annotations = ArrayList<Annotation>()
        // zOrder follows list position, starting at 1; a null entry is skipped but still uses its
        // index, so [A, null, B] gives 1 and 3.
        shapes?.forEachIndexed { index, shape ->
            val zOrder = index + 1
            if (shape != null) {
                // Each shape is deselected before its fields are read and serialised.
                shape.deselect()
                val annotation = Annotation()
                when (shape) {
                    is DrawingShape -> {
                        annotation.shapeCollectionJson = JsonUtils.toJson(shape)
                        annotation.colour1 = AnnotationStoreViewModel.colorToHex(shape.createPaint().color)
                        annotation.zOrder = zOrder
                        // Corners are the shape's normalised coordinates truncated to Int; pen
                        // size is recorded only for outline shapes.
                        annotation.startPoint = Point(shape.normalizedLeft.toInt(), shape.normalizedTop.toInt())
                        annotation.endPoint = Point(shape.normalizedRight.toInt(), shape.normalizedBottom.toInt())
                        if (shape.isFilled()) {
                            annotation.annotationType = AnnotationTypeEnum.FILLED_RECTANGLE.value
                            annotation.typeEnum = AnnotationTypeEnum.FILLED_RECTANGLE.typeValue
                        } else {
                            annotation.annotationType = AnnotationTypeEnum.RECTANGLE.value
                            annotation.typeEnum = AnnotationTypeEnum.RECTANGLE.typeValue
                            annotation.penSize = shape.createPaint().strokeWidth.toInt().toString()
                        }
                    }
                    is OvalShape -> {
                        annotation.shapeCollectionJson = JsonUtils.toJson(shape)
                        annotation.colour1 = AnnotationStoreViewModel.colorToHex(shape.createPaint().color)
                        annotation.zOrder = zOrder
                        annotation.startPoint = Point(shape.normalizedLeft.toInt(), shape.normalizedTop.toInt())
                        annotation.endPoint = Point(shape.normalizedRight.toInt(), shape.normalizedBottom.toInt())
                        if (shape.isFilled()) {
                            annotation.annotationType = AnnotationTypeEnum.FILLED_ELLIPSE.value
                            annotation.typeEnum = AnnotationTypeEnum.FILLED_ELLIPSE.typeValue
                        } else {
                            annotation.annotationType = AnnotationTypeEnum.ELLIPSE.value
                            annotation.typeEnum = AnnotationTypeEnum.ELLIPSE.typeValue
                            annotation.penSize = shape.createPaint().strokeWidth.toInt().toString()
                        }
                    }
                    is DrawingAnnotation -> {
                        // textBottom is the bottom edge minus scaledSize times scaleY. Example:
                        // top 100, bottom 200, scaledSize 40 and scaleY 1.5 give 200 - 60 = 140,
                        // and 140 - 100 = 40 is at least 35, so the end point uses 140. With
                        // scaledSize 60 it is 110, the gap is 10, and the full bottom of 200 is
                        // kept.
                        val textBottom = (shape.bounds?.bottom ?: 0f).toInt() - (shape.scaledSize * shape.scaleY).toInt()
                        // A highlighted text shape is stored without shapeCollectionJson.
                        if (!shape.highlighted) {
                            annotation.shapeCollectionJson = JsonUtils.toJson(shape)
                        }
                        // The text fields go by the shape's members: order gives colour1, groupId
                        // the fontSize, tag the fontName and label the single text item.
                        annotation.colour1 = shape.order?.let { AnnotationStoreViewModel.colorToHex(it) }
                        annotation.zOrder = zOrder
                        annotation.startPoint = Point((shape.bounds?.left ?: 0f).toInt(), (shape.bounds?.top ?: 0f).toInt())
                        // The edit button is left out of the end point when the text is tall enough.
                        if (textBottom - (shape.bounds?.top ?: 0f) >= 35.0f) {
                            annotation.endPoint = Point((shape.bounds?.right ?: 0f).toInt(), (shape.bounds?.bottom ?: 0f).toInt() - (shape.scaledSize * shape.scaleY).toInt())
                        } else {
                            annotation.endPoint = Point((shape.bounds?.right ?: 0f).toInt(), (shape.bounds?.bottom ?: 0f).toInt())
                        }
                        shape.groupId?.let {
                            annotation.fontSize = it.toString()
                        }
                        annotation.fontName = shape.tag
                        annotation.annotationType = AnnotationTypeEnum.TEXT.value
                        annotation.typeEnum = AnnotationTypeEnum.TEXT.typeValue
                        shape.label?.let {
                            annotation.textItems = arrayListOf(it)
                        }
                    }
                    is LineShape -> {
                        annotation.shapeCollectionJson = JsonUtils.toJson(shape)
                        annotation.colour1 = AnnotationStoreViewModel.colorToHex(shape.createPaint().color)
                        annotation.zOrder = zOrder
                        annotation.penSize = shape.createPaint().strokeWidth.toInt().toString()
                        annotation.startPoint = Point(shape.normalizedStartX.toInt(), shape.normalizedStartY.toInt())
                        annotation.endPoint = Point(shape.normalizedEndX.toInt(), shape.normalizedEndY.toInt())
                        annotation.annotationType = AnnotationTypeEnum.LINE.value
                        annotation.typeEnum = AnnotationTypeEnum.LINE.typeValue
                    }
                    is PathShape -> {
                        // Pencil paths are filled in by the store's helper, which gets the raw
                        // index rather than zOrder.
                        AnnotationStoreViewModel.populatePencilAnnotation(shape, annotation, index)
                    }
                }
                annotations.add(annotation)
            }
        }
        // Uses the store's map or a new one. The list held for this componentId is emptied in
        // place before the new list replaces it, and setAnnotations publishes the map.
        val annotationsMap = annotationStore.getAnnotations() ?: LinkedHashMap()
        annotationsMap[componentId]?.clear()
        annotationsMap[componentId] = annotations
        annotationStore.setAnnotations(annotationsMap)
    }

    private fun closeEditor() {
        // Runs only when the host is an BaseDrawerActivity. Each transaction runs only when
        // its tagged fragment is found.
        val context = context
        if (context is BaseDrawerActivity) {
            restoreTitle(context)


            val fragmentManager = context.supportFragmentManager

            val editImageFragment = fragmentManager.findFragmentByTag("EditImageFragment")
            if(editImageFragment!=null){
                fragmentManager.beginTransaction().remove(editImageFragment).commit()
            }

            val pagerFragment = fragmentManager.findFragmentByTag("Template") as TemplatePagerFragment?
            if (pagerFragment != null) {
                fragmentManager.beginTransaction().show(pagerFragment).commit()
            }

            fragmentManager.popBackStack()
        }
    }

    private fun restoreTitle(context: BaseDrawerActivity) {
        val currentFragment = context.supportFragmentManager.findFragmentByTag("Template_Data")
        // When no TemplateDataFragment is tagged "Template_Data", the edit title stays.
        if (currentFragment is TemplateDataFragment) {
            context.delegate.supportActionBar?.title = currentFragment.templateDetail?.name
        }
    }

    override fun run() {
        // As an Action, running it closes the editor the same way saving does, but without saving.
        closeEditor()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Lowers the flag raised in onViewCreated.
        if(context is BaseDrawerActivity){
            val activity  = (context as BaseDrawerActivity)
            activity.flagViewModel?.flag?.value = false
        }
    }

    fun showTextDialog() {
        val textDialog = EditImageDialog()
        // Shown through the child manager, so the dialog belongs to this fragment and is found
        // there after recreation.
        textDialog.setOnTextAddListener(this)
        textDialog.show(childFragmentManager, "Text_bottom_sheet_dialog")
    }

    // Colour selection flags.
    private fun setDrawStateFlags(
        option1: Boolean,
        option2: Boolean,
        option3: Boolean,
        option4: Boolean,
        option5: Boolean
    ) {
        viewModel?.colourOption1Selected?.value = option1
        viewModel?.colourOption2Selected?.value = option2
        viewModel?.colourOption3Selected?.value = option3
        viewModel?.colourOption4Selected?.value = option4
        viewModel?.colourOption5Selected?.value = option5
        // Choosing a colour also closes the colour menu.
        viewModel?.colourMenuOpen?.value = false
    }

    // Pen size selection flags.
    private fun setShapeStateFlags(
        size2: Boolean,
        size3: Boolean,
        size4: Boolean,
        size5: Boolean,
        size7: Boolean,
        size10: Boolean,
        size13: Boolean
    ) {
        viewModel?.penSize2Selected?.value = size2
        viewModel?.penSize3Selected?.value = size3
        viewModel?.penSize4Selected?.value = size4
        viewModel?.penSize5Selected?.value = size5
        viewModel?.penSize7Selected?.value = size7
        viewModel?.penSize10Selected?.value = size10
        viewModel?.penSize13Selected?.value = size13
        viewModel?.penSizeMenuOpen?.value = false
    }

    // Opens or closes the tool menus and drawing modes.
    private fun setModeStateFlags(
        textMenu: Boolean,
        shapeMenu: Boolean,
        penSizeMenu: Boolean,
        colourMenu: Boolean,
        line: Boolean,
        freeSketch: Boolean
    ) {
        viewModel?.textMenuOpen?.value = textMenu
        viewModel?.shapeMenuOpen?.value = shapeMenu
        viewModel?.penSizeMenuOpen?.value = penSizeMenu
        viewModel?.colourMenuOpen?.value = colourMenu
        viewModel?.lineSelected?.value = line
        viewModel?.freeSketchSelected?.value = freeSketch
        // Every mode change re-enables the pen size options, even while a filled shape is
        // selected.
        setFontStateFlags(true)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapterView = parent ?: return
        when (adapterView.id) {
            R.id.font_spinner -> {
                // Values are matched against the known fonts; any other value leaves the stored
                // font unchanged.
                val font = adapterView.getItemAtPosition(position).toString()
                if (font == FontEnum.ARIAL.value) {
                    viewModel?.fontStyle = FontEnum.ARIAL.value
                } else if (font == FontEnum.ARIAL_BLACK.value) {
                    viewModel?.fontStyle = FontEnum.ARIAL_BLACK.value
                }
            }
            R.id.font_size_spinner -> {
                // The size item is compared with each FontSizeEnum value by equality; an unmatched
                // item changes nothing.
                val size = adapterView.getItemAtPosition(position)
                if (size == FontSizeEnum.SIZE_12.value) {
                    viewModel?.fontSize = FontSizeEnum.SIZE_12.value
                } else if (size == FontSizeEnum.SIZE_14.value) {
                    viewModel?.fontSize = FontSizeEnum.SIZE_14.value
                } else if (size == FontSizeEnum.SIZE_16.value) {
                    viewModel?.fontSize = FontSizeEnum.SIZE_16.value
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onTextEntered(text: String?, textShape: DrawingAnnotation?) {
        // An edited shape has its old layout removed, then gets a new one built and bound to it,
        // keeping its colour, font and position.
        if (textShape != null) {
            removeTextView(textShape)
            textShape.label = text
            addTextView(text, textShape.order, textShape, textShape.tag, textShape.groupId)
            return
        }
        // New text uses the current colour, black if unset, and the chosen font. The layout is
        // added centred first, and the shape is made in a posted runnable so it reads the laid-out
        // position. Null text with no shape does nothing.
        if (text != null) {
            val colour = viewModel?.paintColor ?: Color.BLACK
            val fontName = viewModel?.fontStyle
            val fontSize = viewModel?.fontSize
            val layout = addTextView(text, colour, null, fontName, fontSize)
            viewLifecycleOwner.lifecycleScope.launch {
                layout?.post {
                    addTextShape(text, colour, layout, fontName, fontSize)
                }
            }
        }
    }

    fun removeTextView(textShape: DrawingAnnotation) {
        // The shape keeps only the layout id, so the layout is looked up in this fragment's view
        // and removed from the container.
        textShape.layoutId?.let {
            val layout = view?.findViewById<ConstraintLayout>(it)
            editImageBinding.container.removeView(layout)
        }
    }

    /**
     * Adds a text view centred in the container and, for an existing shape, binds it; it returns
     * the layout so that new text can be turned into a shape after layout.
     */
    private fun addTextView(
        text: String?,
        colour: Int?,
        textShape: DrawingAnnotation?,
        fontName: String?,
        fontSize: Int?
    ): ConstraintLayout? {
        // Inflated with no parent, so the layout's own layout parameters are not applied and
        // RelativeLayout parameters are given below.
        val layout = LayoutInflater.from(context).inflate(R.layout.annotation_text_layout, null) as ConstraintLayout?
        layout?.setBackgroundResource(0)
        val textView = layout?.findViewById<TextView>(R.id.annotation_text)
        val editButton = layout?.findViewById<Button>(R.id.annotation_edit_button)
        AnnotationShapeFactory.applyTextStyle(textView, fontName, fontSize, context)
        textView?.text = text
        // A generated id lets a DrawingAnnotation find its layout later through layoutId.
        layout?.id = View.generateViewId()
        // A null or -1 colour leaves the layout's text colour as inflated.
        if (colour != null && colour != -1 && textView != null) {
            textView.setTextColor(colour)
        }
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        // Its real position is known only after the next layout pass, which is why
        // position-dependent work is posted.
        editImageBinding.container.addView(layout, params)
        // For new text the shape is still null here, so binding waits for addTextShape.
        bindTextShape(textShape, layout, text, editButton)
        return layout
    }

    private fun bindTextShape(
        textShape: DrawingAnnotation?,
        layout: ConstraintLayout?,
        text: String?,
        button: Button?
    ) {
        // Runs only for an existing shape. It records the view ids on the shape and sets its scale
        // from the zoom factors, then, after layout, moves the view to the shape's bounds and
        // enables dragging.
        if (textShape != null) {
            if (layout != null) {
                textShape.layoutId = layout.id
            }
            if (button != null) {
                textShape.buttonId = button.id
                button.setOnClickListener {
                    if (viewModel?.currentText != null) {
                        showTextDialog()
                    }
                }
            }
            // Zoom factors default to 1 when unset, so an unzoomed image leaves the shape
            // unscaled.
            val scaleX = viewModel?.xAxisZoomFactor ?: 1.0f
            val scaleY = viewModel?.yAxisZoomFactor ?: 1.0f
            textShape.setScale(scaleX, scaleY)
            viewLifecycleOwner.lifecycleScope.launch {
                layout?.let { textLayout ->
                    textLayout.post {
                        // Translation is the offset from the laid-out position. Example:
                        // bounds.left 300 and a centred layout.left 400 give translationX -100, so
                        // the view's left edge sits at 300. moveWithinBounds clamps it, and the
                        // bounds are then re-read from the view.
                        moveWithinBounds(
                            textLayout,
                            (textShape.bounds?.left ?: 0f) - textLayout.left,
                            (textShape.bounds?.top ?: 0f) - textLayout.top
                        )
                        updateTextShapeBounds(textShape, textLayout)
                    }
                    // The listener keeps the last raw pointer position between events in its own
                    // fields.
                    textLayout.setOnTouchListener(object : View.OnTouchListener {
                        private var lastX = 0.0f
                        private var lastY = 0.0f

                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            // ACTION_DOWN only records the start point; other actions such as
                            // ACTION_UP are ignored.
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN -> {
                                    lastX = event.rawX
                                    lastY = event.rawY
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    // Raw coordinates are used and the last point is updated on
                                    // each move, so each step applies only the finger's change
                                    // since the previous event.
                                    val dx = event.rawX - lastX
                                    val dy = event.rawY - lastY
                                    lastX = event.rawX
                                    lastY = event.rawY
                                    // A move that would take any edge outside the annotation view
                                    // is clamped instead of applied as is; the shape's bounds
                                    // follow the view after every move.
                                    if (isInsideAnnotationView(textLayout, dx, dy)) {
                                        textLayout.translationX = textLayout.translationX + dx
                                        textLayout.translationY = textLayout.translationY + dy
                                    } else {
                                        moveWithinBounds(
                                            textLayout,
                                            textLayout.translationX + dx,
                                            textLayout.translationY + dy
                                        )
                                    }
                                    updateTextShapeBounds(textShape, textLayout)
                                }
                            }
                            // Every event is consumed, so the layout receives the whole gesture.
                            return true
                        }
                    })
                }
            }
        }
    }

    /**
     * These checks add an offset to the untranslated edge; callers pass the full translation, so
     * the sum is the edge's final position.
     */
    private fun isBeyondRight(layout: ConstraintLayout, dx: Float): Boolean {
        return layout.right + dx > editImageBinding.annotationView.width
    }

    private fun isBeyondLeft(layout: ConstraintLayout, dx: Float): Boolean {
        return layout.left + dx < 0.0f
    }

    private fun isBeyondBottom(layout: ConstraintLayout, dy: Float): Boolean {
        return layout.bottom + dy > editImageBinding.annotationView.height
    }

    private fun isBeyondTop(layout: ConstraintLayout, dy: Float): Boolean {
        return layout.top + dy < 0.0f
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // These menu ids must exist in the host's menu, since findItem's result is used without a
        // null check.
        menu.findItem(R.id.menu_hidden_second).isVisible = false
        menu.findItem(R.id.menu_hidden_third).isVisible = false
        menu.findItem(R.id.menu_hidden_first).isVisible = false
        val saveItem = menu.findItem(R.id.menu_save)
        saveItem.isVisible = true
        val saveView = saveItem.actionView as TextView
        saveView.text = getString(R.string.save)
        // The save view sends its clicks to onClick.
        saveView.setOnClickListener(this)
    }

    // Adds a new text shape for a text view that has been laid out.
    private fun addTextShape(
        text: String,
        colour: Int,
        layout: ConstraintLayout,
        fontName: String?,
        fontSize: Int?
    ) {
        // A null shape list is replaced by a new one, which is stored back into the view model
        // below.
        val shapes = viewModel?.shapes ?: ArrayList()
        for (shape in shapes) {
            shape?.deselect()
            if (shape is DrawingAnnotation) {
                // Existing text shapes are rebound to the fragment tagged "EditImageFragment"; the
                // cast needs a BaseDrawerActivity host.
                shape.bindClickListener(
                    (context as BaseDrawerActivity).supportFragmentManager
                        .findFragmentByTag("EditImageFragment") as EditImageFragment?
                )
            }
        }
        // The layout id was generated in addTextView.
        val layoutId = layout.id
        val editButton = layout.findViewById<View>(R.id.annotation_edit_button) as Button
        // Every inflated layout's button shares one resource id, so each gets a generated id that
        // the shape can look up.
        editButton.id = View.generateViewId()
        editButton.setOnClickListener {
            if (viewModel?.currentText != null) {
                showTextDialog()
            }
        }
        val editButtonId = editButton.id
        val scaleX = viewModel?.xAxisZoomFactor ?: 1.0f
        val scaleY = viewModel?.yAxisZoomFactor ?: 1.0f
        val textShape = DrawingAnnotation(
            layoutId, editButtonId, text, colour, scaleX, scaleY, fontName, fontSize, true
        )
        textShape.editable = true
        // The button height comes from the laid-out button found by its new id and is passed into
        // the bounds along with the edges.
        val buttonHeight = textShape.buttonId?.let { layout.findViewById<Button>(it)?.height }
        // Bounds are the layout's untranslated edges, the centred spot where addTextView placed
        // it; bindTextShape then translates by bounds minus position, which is zero here.
        textShape.setBounds(
            layout.left.toFloat(),
            layout.top.toFloat(),
            layout.right.toFloat(),
            layout.bottom.toFloat(),
            buttonHeight
        )
        shapes.add(textShape)
        // The new text becomes current, so its edit button works, and the mode switches to Move.
        viewModel?.currentAnnotation = textShape
        viewModel?.currentText = textShape
        viewModel?.currentMode = AnnotationMode.Move
        // Writing the list back matters when it was newly created above.
        viewModel?.shapes = shapes
        bindTextShape(textShape, layout, text, editButton)
        editImageBinding.annotationView.invalidate()
    }

    // Checks whether the layout moved by the given offset stays inside the annotation view.
    private fun isInsideAnnotationView(layout: ConstraintLayout, dx: Float, dy: Float): Boolean {
        val width = editImageBinding.annotationView.width.toFloat()
        val height = editImageBinding.annotationView.height.toFloat()
        val bounds = RectF(0.0f, 0.0f, width, height)
        // The offset is in the annotation view's pixels, as the translation is, whatever the
        // layout's scale and rotation. The whole moved rectangle must fit, so one edge outside
        // makes this false and the caller clamps instead.
        val vector = floatArrayOf(dx, dy)
        val moveX = layout.translationX + vector[0]
        val moveY = layout.translationY + vector[1]
        // Example: a 1000-wide view, layout left 400 and right 600, translationX 300 and dx 150
        // give a right edge of 600 + 450 = 1050, so the result is false.
        return bounds.contains(
            layout.left + moveX,
            layout.top + moveY,
            layout.right + moveX,
            layout.bottom + moveY
        )
    }

    private fun updateTextShapeBounds(textShape: DrawingAnnotation, layout: ConstraintLayout) {
        // The on-screen rectangle is the laid-out edges plus translation; for example, left 400
        // with translationX -100 stores 300.
        val left = layout.left + layout.translationX
        val top = layout.top + layout.translationY
        val right = layout.right + layout.translationX
        val bottom = layout.bottom + layout.translationY
        val buttonHeight = textShape.buttonId?.let { layout.findViewById<Button>(it)?.height }
        textShape.setBounds(left, top, right, bottom, buttonHeight)
    }

    // Translates the layout, keeping it inside the annotation view.
    private fun moveWithinBounds(layout: ConstraintLayout, x: Float, y: Float) {
        // The corner cases come first so both axes are clamped, and each branch pulls the edge
        // back by its overshoot. Example: width 1000, layout.right 600 and x 450 overshoot by 50,
        // so translationX becomes 400 and the right edge sits at 1000. On the left, layout.left
        // 400 and x -450 overshoot by 50, giving -400.
        if (isBeyondRight(layout, x) && isBeyondBottom(layout, y)) {
            layout.translationX = x - abs(editImageBinding.annotationView.width - (layout.right + x))
            layout.translationY = y - abs(editImageBinding.annotationView.height - (layout.bottom + y))
            return
        }
        if (isBeyondRight(layout, x) && isBeyondTop(layout, y)) {
            layout.translationX = x - abs(editImageBinding.annotationView.width - (layout.right + x))
            layout.translationY = y + abs(layout.top + y)
            return
        }
        if (isBeyondLeft(layout, x) && isBeyondTop(layout, y)) {
            layout.translationX = x + abs(layout.left + x)
            layout.translationY = y + abs(layout.top + y)
            return
        }
        if (isBeyondLeft(layout, x) && isBeyondBottom(layout, y)) {
            layout.translationX = x + abs(layout.left + x)
            layout.translationY = y - abs(editImageBinding.annotationView.height - (layout.bottom + y))
            return
        }
        if (isBeyondRight(layout, x)) {
            layout.translationX = x - abs(editImageBinding.annotationView.width - (layout.right + x))
            layout.translationY = y
            return
        }
        if (isBeyondLeft(layout, x)) {
            layout.translationX = x + abs(layout.left + x)
            layout.translationY = y
            return
        }
        if (isBeyondBottom(layout, y)) {
            layout.translationX = x
            layout.translationY = y - abs(editImageBinding.annotationView.height - (layout.bottom + y))
            return
        }
        if (isBeyondTop(layout, y)) {
            layout.translationX = x
            layout.translationY = y + abs(layout.top + y)
            return
        }
        // Within bounds the translation is applied as given.
        layout.translationX = x
        layout.translationY = y
    }

    companion object


    

    /**
     * Waits 500 ms, then adds a text shape. Arguments go by position, so id is used as the colour
     * and text as the font name. Cancelling the calling coroutine during the wait skips the rest.
     */
    internal suspend fun delayedLayoutUpdate(
      customLayout: ConstraintLayout?,
      label: String,
      id: Int,
      text: String?,
      textSize: Int?,
    )
    {
      delay(500)

      // A null layout skips the shape entirely.
      customLayout?.let { addTextShape(label, id, customLayout, text, textSize) }
    }

    internal suspend fun delayedPositionUpdate(
      layout: ConstraintLayout?,
      textAnnotation: DrawingAnnotation,
      text: String?,
      annotation: DrawingAnnotation,
    )
    {
      // After a 100 ms wait the layout, when present, is moved; the label is set and the view
      // redrawn even when layout is null.
      delay(100)

      layout?.let {
        val customBounds = annotation.bounds

        val anchorX: Float
        val anchorY: Float

        // A highlighted annotation with bounds is placed at those bounds, as an offset from the
        // layout's position; otherwise its anchor is scaled by the zoom factors, so anchorX 50 at
        // zoom 2 gives 100.
        if (annotation.highlighted && customBounds != null)
        {
          anchorX = customBounds.left - layout.left
          anchorY = customBounds.top - layout.top
        }
        else
        {
          anchorX = textAnnotation.anchorX * (viewModel?.xAxisZoomFactor ?: 1f)
          anchorY = textAnnotation.anchorY * (viewModel?.yAxisZoomFactor ?: 1f)
        }

        // In range, the translation is set directly; otherwise moveWithinBounds clamps it. Either
        // way the shape's bounds are re-read from the view.
        if (isInsideAnnotationView(layout, anchorX, anchorY))
        {
          layout.translationX = anchorX
          layout.translationY = anchorY

          updateTextShapeBounds(textAnnotation, layout)
        }
        else
        {
          moveWithinBounds(layout, anchorX, anchorY)

          updateTextShapeBounds(textAnnotation, layout)
        }
      }

      // Apply the text and redraw the annotations
      textAnnotation.label = text

      // Invalidation redraws the annotation view with the updated label.
      editImageBinding.annotationView.invalidate()
    }
}
