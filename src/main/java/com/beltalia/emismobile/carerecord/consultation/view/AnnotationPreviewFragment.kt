/*
 * Shows a read-only preview of an annotated image inside the care record activity. The host
 * activity is captured in onAttach, and the image model is read from the fragment arguments in
 * onCreate. onViewCreated then fills the annotation grid, the annotation text and the subtitle. A
 * feature flag picks which of two parcelable model types is read, and onCreate and onViewCreated
 * must read the same flag value or nothing is shown. onResume and onPause switch the host's
 * toolbar and floating button on and off as the fragment enters and leaves the foreground.
 */
package com.beltalia.emismobile.carerecord.consultation.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.AnnotationViewBinding
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.consultation.AnnotatedImage
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags

class AnnotationPreviewFragment : Fragment() {

    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    private lateinit var annotationViewBinding: AnnotationViewBinding
    /**
     * At most one of these two fields is filled, chosen by the feature flag in onCreate.
     */
    private var annotationImage: AnnotationImage? = null
    private var annotatedImage: AnnotatedImage? = null
    /**
     * Set in onAttach; stays null until the fragment is attached.
     */
    private var careRecordActivity: CareRecordActivity? = null

    companion object {
        /**
         * The same argument key carries either model type.
         */
        const val ANNOTATION_IMAGES = "annotationImages"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The flag chooses the expected parcelable type, and onViewCreated branches on the
            // same flag to read it back.
            if (UserFeatureFlags.isFeature23Enabled()) {
                annotatedImage = it.getParcelable(ANNOTATION_IMAGES)
            } else {
                annotationImage = it.getParcelable(ANNOTATION_IMAGES)
            }
        }
        activity?.let {
            AnalyticsHelper.trackScreen(it, "Preview Annotation Screen")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        annotationViewBinding = AnnotationViewBinding.inflate(inflater, container, false)
        return annotationViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called and can hide the menu items.
        setHasOptionsMenu(true)
        // If the host activity is missing, both the action bar and the title are passed as null.
        AppUtils.setActionBarTitle(careRecordActivity?.delegate?.supportActionBar,
                careRecordActivity?.getString(CareRecordResources.Strings.annotationPreviewTitle))

        if (UserFeatureFlags.isFeature23Enabled()) {
            annotatedImage?.apply {
                // A null guid or a null annotation list leaves the grid's existing content as it
                // is.
                imageGuid?.let {
                    annotationViewBinding.annotationGrid.setImageGuid(it)
                }
                annotations?.let {
                    annotationViewBinding.annotationGrid.setAnnotations(it)
                }
                // Looks the grid up again inside the container and hands it the parent layout and
                // the placeholder text.
                annotationViewBinding.container.run {
                    findViewById<AnnotationGridView>(CareRecordResources.ViewIds.annotationGrid)
                            .setLayoutViews(findViewById<RelativeLayout>(CareRecordResources.ViewIds.parentLayout),
                                    annotationViewBinding.placeholderText)
                    findViewById<AnnotationGridView>(CareRecordResources.ViewIds.annotationGrid).setSource(false)
                }
                // The new model shows its styled text, whereas the older branch shows its code.
                annotationViewBinding.annotationText.text = styledText
                // The subtitle is the title of the stored annotation found by image guid; a
                // missing annotation gives a null subtitle.
                GsonProvider.create().let { provider ->
                    imageGuid?.let {
                        annotationViewBinding.subtitleView.text = provider.getAnnotation(it)?.title
                    }
                }
            }
        } else {

            annotationImage?.apply {
                imageGuid?.let {
                    annotationViewBinding.annotationGrid.setImageGuid(it)
                }
                annotations?.let {
                    // This cast requires the stored list to be an ArrayList at runtime, or a
                    // ClassCastException is thrown.
                    annotationViewBinding.annotationGrid.setAnnotations(it as ArrayList<Annotation>)
                }
                annotationViewBinding.container.run {
                    findViewById<AnnotationGridView>(CareRecordResources.ViewIds.annotationGrid)
                            .setLayoutViews(findViewById<RelativeLayout>(CareRecordResources.ViewIds.parentLayout),
                                    annotationViewBinding.placeholderText)
                    findViewById<AnnotationGridView>(CareRecordResources.ViewIds.annotationGrid).setSource(false)
                }
                annotationViewBinding.annotationText.text = code
                GsonProvider.create().let { provider ->
                    imageGuid?.let {
                        annotationViewBinding.subtitleView.text = provider.getAnnotation(it)?.title
                    }
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the back icon, toolbar and button are
        // restored after another screen changed them.
        careRecordActivity?.setActionBarIcon(ActionBarIconType.Back)
        careRecordActivity?.setToolbarVisible(true)
        careRecordActivity?.setFabHidden(false)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so that the button is only visible while this preview is in front.
        careRecordActivity?.setFabHidden(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity, or this cast throws.
        careRecordActivity = context as CareRecordActivity
    }

    /*
     * Hide the action bar menu items
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Each of these four ids must be present in the menu, because a missing item would make
        // findItem return null and throw here.
        menu.findItem(CareRecordResources.ViewIds.menuItemOne).isVisible =false
        menu.findItem(CareRecordResources.ViewIds.menuItemTwo).isVisible =false
        menu.findItem(CareRecordResources.ViewIds.menuItemThree).isVisible =false
        menu.findItem(CareRecordResources.ViewIds.menuItemFour).isVisible =false
    }
}
