/*
 * Shows a patient's associates one at a time in a dialog window, with previous and next arrows, a
 * position counter, and icons that act on the shown associate's phone numbers, email and address.
 * onCreate reads the PatientDetails argument, takes the starting index from saved state or the
 * arguments, and parses the associates list once. onCreateView inflates the layout and gathers its
 * views into a DetailViews binding. onViewCreated sizes the window, copies binding views into
 * role-named fields, registers this class as click listener and renders the first associate. After
 * that, arrow clicks change carerPosition and call showAssociate, which re-renders the views from
 * associates[carerPosition] while carerNumber tracks the 1-based counter alongside it.
 */
package com.beltalia.emismobile.carerecord.demographics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.DetailViews
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.gson.reflect.TypeToken

/**
 * Uses dialog, dismiss, dialNumber, sendEmail and openMap from BasePatientFragment. It is the one
 * click listener for the action button, both arrows and the six icons, and it dispatches on view
 * id in onClick.
 */
class DemographicsDetailDialog :
    BasePatientFragment(),
    View.OnClickListener {

    /**
     * Assigned in onCreateView and read in onViewCreated, so that order matters; reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentDemographicsDetailBinding: DetailViews
    /**
     * These view references stay null until onViewCreated assigns them from the binding, so each
     * use goes through ?. and does nothing before then.
     */
    private var previousButton: ImageView? = null
    private var nextButton: ImageView? = null
    private var countView: TextView? = null
    private var nameView: TextView? = null
    private var relationshipView: TextView? = null
    private var genderView: TextView? = null
    private var consentView: TextView? = null
    private var sharingView: TextView? = null
    private var alertView: TextView? = null
    private var phoneView: TextView? = null
    private var emailView: TextView? = null
    private var mobileView: TextView? = null
    private var addressView: TextView? = null
    private var contactView: TextView? = null
    private var phoneIcon: ImageView? = null
    private var emailIcon: ImageView? = null
    private var callIcon: ImageView? = null
    private var textIcon: ImageView? = null
    private var noteView: TextView? = null
    private var noteIcon: ImageView? = null
    private var mapIcon: ImageView? = null
    private var actionButton: TextView? = null
    /**
     * Read from the arguments in onCreate; only its patientAssociates value is used, as the source
     * of the associates list.
     */
    private var patientDetails: PatientDetails? = null
    private var nameContainer: LinearLayout? = null
    /**
     * Zero-based index into associates of the entry on screen, and the only navigation state
     * written to the saved-instance Bundle.
     */
    private var carerPosition: Int = 0
    /**
     * 1-based number shown in the counter. onCreate sets it equal to carerPosition and the first
     * showAssociate(true) adds one, so it stays at carerPosition + 1 while each arrow click moves
     * both by one; starting at position 2 it becomes 3.
     */
    private var carerNumber: Int = 0
    /**
     * Parsed once in onCreate. When it is null, showAssociate and both arrows return early,
     * noteIcon returns, and the other icon handlers pass null to their action.
     */
    private var associates: List<PatientAssociates>? = null

    /**
     * Runs before onCreateView, so patientDetails, both counters and associates are ready when
     * onViewCreated first calls showAssociate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment has no arguments, so the
        // caller must supply a Bundle; a missing key only leaves patientDetails null.
        patientDetails = requireArguments().getParcelable("patientDetails")
        // A saved position takes precedence over the argument, so after recreation the dialog
        // reopens on the associate last shown rather than the one first requested.
        if (savedInstanceState != null) {
            carerPosition = savedInstanceState.getInt("carerPosition")
            // Set one below the number to display, because the first showAssociate(true)
            // increments it before it is shown.
            carerNumber = carerPosition
        } else {
            carerPosition = requireArguments().getInt("carerPosition")
            carerNumber = carerPosition
        }
        // The TypeToken subclass keeps the generic List<PatientAssociates> type, which plain Class
        // objects lose to erasure. If patientDetails is null, the safe call gives null and
        // Kotlin's toString on it yields the text "null".
        associates = JsonUtils.fromJson<List<PatientAssociates>>(
            patientDetails?.patientAssociates.toString(),
            PatientAssociatesListType().type
        )
    }

    /**
     * Binds views by hand: it inflates fragment_demographics_detail, looks up each child by id,
     * and packs them into a DetailViews binding kept for onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_demographics_detail, container, false)

        // Every lookup fails fast: a missing id throws NullPointerException naming the resource
        // via getResourceName, so a layout edit that drops or renames a view surfaces here rather
        // than as a later null. Adding a view means adding a lookup like this one and an argument
        // in the matching place of the DetailViews call.
        val text1 = view.findViewById<EmisTextView>(R.id.text1)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text1
                    )
                )
            )
        val text2 = view.findViewById<EmisTextView>(R.id.text2)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text2
                    )
                )
            )
        val layout2 = view.findViewById<LinearLayout>(R.id.layout2)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout2
                    )
                )
            )
        val text3 = view.findViewById<EmisTextView>(R.id.text3)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text3
                    )
                )
            )
        val text4 = view.findViewById<EmisTextView>(R.id.text4)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text4
                    )
                )
            )
        val text5 = view.findViewById<EmisTextView>(R.id.text5)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text5
                    )
                )
            )
        val relativeLayout = view.findViewById<RelativeLayout>(R.id.relativeLayout)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.relativeLayout
                    )
                )
            )
        val text6 = view.findViewById<EmisTextView>(R.id.text6)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text6
                    )
                )
            )
        val text7 = view.findViewById<EmisTextView>(R.id.text7)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text7
                    )
                )
            )
        val text8 = view.findViewById<EmisTextView>(R.id.text8)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text8
                    )
                )
            )
        val image1 = view.findViewById<EmisImageView>(R.id.image1)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.image1
                    )
                )
            )
        val text9 = view.findViewById<EmisTextView>(R.id.text9)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text9
                    )
                )
            )
        val text10 = view.findViewById<EmisTextView>(R.id.text10)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text10
                    )
                )
            )
        val plainText1 = view.findViewById<TextView>(R.id.plainText1)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.plainText1
                    )
                )
            )
        val text11 = view.findViewById<EmisTextView>(R.id.text11)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text11
                    )
                )
            )
        val text12 = view.findViewById<EmisTextView>(R.id.text12)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text12
                    )
                )
            )
        val image2 = view.findViewById<EmisImageView>(R.id.image2)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.image2
                    )
                )
            )
        val image3 = view.findViewById<EmisImageView>(R.id.image3)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.image3
                    )
                )
            )
        val text13 = view.findViewById<EmisTextView>(R.id.text13)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text13
                    )
                )
            )
        val text14 = view.findViewById<EmisTextView>(R.id.text14)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text14
                    )
                )
            )
        val image4 = view.findViewById<EmisImageView>(R.id.image4)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.image4
                    )
                )
            )
        val imageView1 = view.findViewById<ImageView>(R.id.imageView1)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.imageView1
                    )
                )
            )
        val text15 = view.findViewById<EmisTextView>(R.id.text15)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text15
                    )
                )
            )
        val image5 = view.findViewById<EmisImageView>(R.id.image5)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.image5
                    )
                )
            )
        val text16 = view.findViewById<EmisTextView>(R.id.text16)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text16
                    )
                )
            )
        val imageView2 = view.findViewById<ImageView>(R.id.imageView2)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.imageView2
                    )
                )
            )
        val text17 = view.findViewById<EmisTextView>(R.id.text17)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text17
                    )
                )
            )
        val image6 = view.findViewById<EmisImageView>(R.id.image6)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.image6
                    )
                )
            )
        val text18 = view.findViewById<EmisTextView>(R.id.text18)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text18
                    )
                )
            )
        val text19 = view.findViewById<EmisTextView>(R.id.text19)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text19
                    )
                )
            )
        val layout8 = view.findViewById<LinearLayout>(R.id.layout8)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout8
                    )
                )
            )
        val text20 = view.findViewById<EmisTextView>(R.id.text20)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text20
                    )
                )
            )
        val layout9 = view.findViewById<LinearLayout>(R.id.layout9)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout9
                    )
                )
            )
        val text21 = view.findViewById<EmisTextView>(R.id.text21)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text21
                    )
                )
            )
        val layout10 = view.findViewById<LinearLayout>(R.id.layout10)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout10
                    )
                )
            )
        val layout11 = view.findViewById<LinearLayout>(R.id.layout11)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout11
                    )
                )
            )
        val layout12 = view.findViewById<LinearLayout>(R.id.layout12)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout12
                    )
                )
            )
        val text22 = view.findViewById<EmisTextView>(R.id.text22)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text22
                    )
                )
            )
        val layout13 = view.findViewById<LinearLayout>(R.id.layout13)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout13
                    )
                )
            )
        val scrollView = view.findViewById<ScrollView>(R.id.scrollView)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.scrollView
                    )
                )
            )
        val layout14 = view.findViewById<LinearLayout>(R.id.layout14)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout14
                    )
                )
            )
        val text23 = view.findViewById<EmisTextView>(R.id.text23)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.text23
                    )
                )
            )
        val layout15 = view.findViewById<LinearLayout>(R.id.layout15)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.resources.getResourceName(
                        R.id.layout15
                    )
                )
            )

        // Arguments are positional, so their order must follow DetailViews' constructor
        // parameters. The cast requires the inflated root to be a LinearLayout and throws
        // ClassCastException otherwise.
        fragmentDemographicsDetailBinding = DetailViews(
            view as LinearLayout,
            text1,
            text2,
            layout2,
            text3,
            text4,
            text5,
            relativeLayout,
            text6,
            text7,
            text8,
            image1,
            text9,
            text10,
            plainText1,
            text11,
            text12,
            image2,
            image3,
            text13,
            text14,
            image4,
            imageView1,
            text15,
            image5,
            text16,
            imageView2,
            text17,
            image6,
            text18,
            text19,
            layout8,
            text20,
            layout9,
            text21,
            layout10,
            layout11,
            layout12,
            text22,
            layout13,
            scrollView,
            layout14,
            text23,
            layout15
        )

        return fragmentDemographicsDetailBinding.layout1
    }

    /**
     * It must finish assigning the role fields before showAssociate runs, because showAssociate
     * writes only through those fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Size the dialog to the screen width and a fraction of the available height
        val activity = activity
        // With no attached activity the window keeps its default size, but the views are still
        // wired and rendered.
        if (activity != null) {
            // Tablets use AppUtils' dialog width; other devices span the full display width in
            // pixels.
            val dialogWidth = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(activity)
            } else {
                activity.resources.displayMetrics.widthPixels
            }

            val totalHeight = AppUtils.getDialogHeight(activity)
            val dialogHeight: Int
            if (AppUtils.isPortrait(activity)) {
                // The height is totalHeight * 4 / divisor, multiplied first to keep integer
                // precision: with 1000 px and a divisor of 5 it is 800 px, whereas 4 / 5 first
                // would give 0. The divisor must exceed 4 for the dialog to be shorter than
                // totalHeight, and a divisor of 0 throws ArithmeticException.
                dialogHeight = totalHeight * 4 / resources.getInteger(R.integer.dialog_height_divisor_portrait)
            } else {
                dialogHeight = totalHeight * 4 / resources.getInteger(R.integer.dialog_height_divisor_landscape)
            }

            // Both sizes are pixels. Nothing is resized when the dialog or its window is null.
            dialog?.window?.setLayout(dialogWidth, dialogHeight)
        }

        // Maps the binding's generic names to roles. onClick matches the raw ids text16,
        // imageView1, imageView2 and image1 to image6, so changing which view fills a role here
        // must be mirrored in onClick's branches.
        actionButton = fragmentDemographicsDetailBinding.text16
        actionButton?.setOnClickListener(this)
        nameContainer = fragmentDemographicsDetailBinding.layout2
        nameView = fragmentDemographicsDetailBinding.text3
        relationshipView = fragmentDemographicsDetailBinding.text10
        genderView = fragmentDemographicsDetailBinding.text17
        consentView = fragmentDemographicsDetailBinding.text15
        sharingView = fragmentDemographicsDetailBinding.text9
        alertView = fragmentDemographicsDetailBinding.text7
        phoneView = fragmentDemographicsDetailBinding.text12
        emailView = fragmentDemographicsDetailBinding.text19
        mobileView = fragmentDemographicsDetailBinding.text14
        // addressView's text, set in showAssociate, also decides whether the map icon shows.
        addressView = fragmentDemographicsDetailBinding.text2
        // previousButton is imageView2 and nextButton is imageView1, matching the branches in
        // onClick.
        previousButton = fragmentDemographicsDetailBinding.imageView2
        nextButton = fragmentDemographicsDetailBinding.imageView1
        countView = fragmentDemographicsDetailBinding.plainText1
        phoneIcon = fragmentDemographicsDetailBinding.image5
        emailIcon = fragmentDemographicsDetailBinding.image6
        callIcon = fragmentDemographicsDetailBinding.image3
        textIcon = fragmentDemographicsDetailBinding.image4
        noteView = fragmentDemographicsDetailBinding.text8
        noteIcon = fragmentDemographicsDetailBinding.image1
        mapIcon = fragmentDemographicsDetailBinding.image2
        contactView = fragmentDemographicsDetailBinding.text5
        // These eight listeners all point at this fragment; a view wired here without a matching
        // id branch in onClick does nothing when tapped.
        previousButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        phoneIcon?.setOnClickListener(this)
        emailIcon?.setOnClickListener(this)
        callIcon?.setOnClickListener(this)
        textIcon?.setOnClickListener(this)
        noteIcon?.setOnClickListener(this)
        mapIcon?.setOnClickListener(this)
        // Passes true so that carerNumber steps from carerPosition to carerPosition + 1 on first
        // display.
        showAssociate(true)
    }

    /**
     * Only the index is saved; onCreate rebuilds carerNumber from it, and the first showAssociate
     * then steps it again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("carerPosition", carerPosition)
    }

    /**
     * Renders associates[carerPosition] into the bound views, then updates the counter and the
     * visibility of icons and arrows. increment must match the direction carerPosition just moved,
     * or the counter drifts away from carerPosition + 1.
     */
    private fun showAssociate(increment: Boolean) {
        // Nothing is rendered when the list is null; the views keep whatever they showed before.
        val associates = associates ?: return
        if (carerPosition > associates.size) return
        val associate = associates[carerPosition]
        nameView?.text = AppUtils.nullToEmpty(associate.displayName)
        // Sets the name row to LinearLayout.VERTICAL (1) when the name is longer than 30
        // characters, and to HORIZONTAL (0) otherwise. A 31-character name stacks, while a
        // 30-character one stays in a row; comparing the null-safe chain with true treats a
        // missing nameView as short.
        nameContainer?.orientation =
            if (nameView?.text?.toString()?.length?.let { it > 30 } == true) {
                1
            } else {
                0
            }
        contactView?.let { bindCarerType(it, associate) }
        // relationshipView, bound to text10, receives the gender-prefix string, a space and the
        // associate's gender. genderView, bound to text17, receives relationshipToPatient.
        relationshipView?.text = getString(R.string.gender_prefix) + " " + AppUtils.nullToEmpty(
            associate.gender
        )
        genderView?.text = AppUtils.nullToEmpty(associate.relationshipToPatient)
        // Each of these three flags is a nullable Boolean compared with true, so null shows the
        // same "no" string as false.
        consentView?.text = getString(
            if (associate.nextOfKin == true) R.string.yes else R.string.no
        )
        sharingView?.text = getString(
            if (associate.emergencyContact == true) R.string.yes else R.string.no
        )
        alertView?.text = getString(
            if (associate.canDiscussRecord == true) R.string.yes else R.string.no
        )
        // phoneView shows homePhone, emailView workPhone, mobileView mobilePhone and noteView
        // primaryEmailAddress. These are the same fields that decide phoneIcon, emailIcon,
        // callIcon and noteIcon in updateIconVisibility.
        phoneView?.text = AppUtils.nullToEmpty(associate.homePhone)
        emailView?.text = AppUtils.nullToEmpty(associate.workPhone)
        mobileView?.text = AppUtils.nullToEmpty(associate.mobilePhone)
        noteView?.text = AppUtils.nullToEmpty(associate.primaryEmailAddress)
        // A null address sets the text to null, which a TextView shows as empty, and that empty
        // text later hides the map icon.
        addressView?.text = associate.address?.let { AppUtils.formatAddress(it) }
        // Each showAssociate call steps carerNumber exactly once here. For example, position 0 of
        // 3 associates, first shown with true, reads 1, a space, the separator string, a space,
        // then 3.
        countView?.text = moveCarerNumber(increment).toString() + ' ' + resources.getString(
            R.string.carer_count_separator
        ) + ' ' + associates.size

        // Must run after addressView is set, because the map icon's visibility reads that view's
        // current text rather than the associate's address.
        updateIconVisibility(associate)
        // Previous is hidden on the first associate or when there is only one; with 3 associates
        // it shows at positions 1 and 2.
        setViewVisibility(
            previousButton,
            if (carerPosition == 0 || associates.size == 1) View.GONE else View.VISIBLE
        )
        // Next is hidden only on the last index; with 3 associates it hides at position 2. With a
        // single associate, position 0 equals size - 1, so both arrows hide.
        setViewVisibility(
            nextButton,
            if (carerPosition == associates.size - 1) View.GONE else View.VISIBLE
        )
    }

    /**
     * Branches that read associates use the current carerPosition, so the icons act on the entry
     * that showAssociate last rendered.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // text16 is actionButton; it closes the dialog through dismiss.
            R.id.text16 -> {
                dismiss()
            }

            // Previous arrow: it does nothing at index 0. Otherwise it steps back one and
            // re-renders with increment false, so the counter drops by one as well.
            R.id.imageView2 -> {
                if (carerPosition == 0) return
                val associates = associates ?: return
                if (carerPosition > associates.size) return
                carerPosition--
                showAssociate(false)
            }

            // Next arrow: it steps forward one and re-renders with increment true, so the counter
            // rises with it.
            R.id.imageView1 -> {
                val associates = associates ?: return
                if (carerPosition >= associates.size) return
                carerPosition++
                showAssociate(true)
            }

            // The three dial icons pass homePhone, workPhone and mobilePhone in turn to
            // dialNumber; a null list or field passes null through.
            R.id.image5 -> {
                dialNumber(associates?.get(carerPosition)?.homePhone)
            }

            R.id.image6 -> {
                dialNumber(associates?.get(carerPosition)?.workPhone)
            }

            R.id.image3 -> {
                dialNumber(associates?.get(carerPosition)?.mobilePhone)
            }

            // image4, bound to textIcon, hands the associate's mobilePhone to the inherited
            // sendEmail, not to AppUtils.sendEmail as image1 does.
            R.id.image4 -> {
                sendEmail(associates?.get(carerPosition)?.mobilePhone)
            }

            // image1, bound to noteIcon, returns without acting when the email address or the
            // activity is null.
            R.id.image1 -> {
                val email = associates?.get(carerPosition)?.primaryEmailAddress ?: return
                AppUtils.sendEmail(email, activity ?: return)
            }

            // Builds the same formatted address text that showAssociate displays and passes it to
            // openMap with the postcode; both are null when the associate has no address.
            R.id.image2 -> {
                val addressText = associates?.get(carerPosition)?.address?.let {
                    AppUtils.formatAddress(it)
                }
                openMap(
                    addressText,
                    associates?.get(carerPosition)?.address?.postcode
                )
            }
        }
    }

    /**
     * Steps carerNumber by one in the given direction and returns the new value. It has no bounds
     * of its own, so it relies on callers moving carerPosition by one in the same direction.
     */
    private fun moveCarerNumber(increment: Boolean): Int {
        carerNumber = if (increment) carerNumber + 1 else carerNumber - 1
        return carerNumber
    }

    /**
     * Shows each action icon whose source value is not empty and hides it otherwise. callIcon and
     * textIcon both follow mobilePhone, so they appear and disappear together.
     */
    private fun updateIconVisibility(associate: PatientAssociates) {
        setViewVisibility(
            phoneIcon,
            if (AppUtils.isNotEmpty(associate.homePhone)) View.VISIBLE else View.GONE
        )
        setViewVisibility(
            emailIcon,
            if (AppUtils.isNotEmpty(associate.workPhone)) View.VISIBLE else View.GONE
        )
        setViewVisibility(
            callIcon,
            if (AppUtils.isNotEmpty(associate.mobilePhone)) View.VISIBLE else View.GONE
        )
        setViewVisibility(
            textIcon,
            if (AppUtils.isNotEmpty(associate.mobilePhone)) View.VISIBLE else View.GONE
        )
        setViewVisibility(
            noteIcon,
            if (AppUtils.isNotEmpty(associate.primaryEmailAddress)) View.VISIBLE else View.GONE
        )
        // Reads addressView rather than associate.address, so an address that formats to empty
        // text hides the icon just as a null address does.
        setViewVisibility(
            mapIcon,
            if (AppUtils.isNotEmpty(
                    addressView?.text?.toString()
                )
            ) View.VISIBLE else View.GONE
        )
    }

    /**
     * Accepts a null view so callers need not check whether onViewCreated has bound it yet.
     */
    private fun setViewVisibility(imageView: ImageView?, visibility: Int) {
        if (imageView != null) {
            imageView.visibility = visibility
        }
    }

    // Gson type for deserialising the patient's associates list
    internal class PatientAssociatesListType : TypeToken<List<PatientAssociates>>()

    companion object
}
