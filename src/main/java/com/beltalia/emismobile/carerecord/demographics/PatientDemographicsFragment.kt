/*
 * Shows one patient's demographic details in a scrolling form and handles taps on its contact
 * icons. The PatientDetails travels as a Parcelable argument that newInstance writes and onCreate
 * reads. onCreateView inflates the layout and packs every required view into a ScrollFormViews
 * holder, and onViewCreated copies holder views into fields, fills them and decides which rows are
 * visible. Many rows are hidden when hasValue rejects their value, carers are parsed from JSON
 * into tappable rows that open a DemographicsDetailDialog, and the community, language and
 * interpreter rows depend on flags and data. The lifecycle order is required: the holder is
 * lateinit and must be built in onCreateView before onViewCreated reads it.
 */
package com.beltalia.emismobile.carerecord.demographics

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ScrollFormViews
import com.beltalia.emismobile.entities.MainLanguage
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Also acts as the click listener for its icons; onClick tells them apart by view id, not by
 * field.
 */
class PatientDemographicsFragment : BasePatientFragment(), View.OnClickListener {
    /**
     * Set once in onCreate from the "patientDetails" argument and null when that argument is
     * absent or was stored as null; later reads go through safe calls or a null check.
     */
    private var patientDetails: PatientDetails? = null
    /**
     * Assigned in onCreateView; because it is lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentDemographicsBinding: ScrollFormViews
    /**
     * The view fields below are copied from the binding in onViewCreated and are nullable, so
     * every use goes through a safe call.
     */
    private var statusLayout: LinearLayout? = null
    private var occupationLayout: LinearLayout? = null
    private var carersContainer: LinearLayout? = null
    private var carersLayout: LinearLayout? = null
    private var firstLineLayout: LinearLayout? = null
    private var telephoneLayout: LinearLayout? = null
    private var mobileLayout: LinearLayout? = null
    private var emailLayout: LinearLayout? = null
    private var workPhoneLayout: LinearLayout? = null
    private var communityFirstLayout: LinearLayout? = null
    private var communitySecondLayout: LinearLayout? = null
    /**
     * Used only by the community block in onViewCreated.
     */
    private var communityFirstText: TextView? = null
    private var communitySecondText: TextView? = null
    private var nameText: TextView? = null
    private var dobText: TextView? = null
    private var identifierText: TextView? = null
    private var fullNameText: TextView? = null
    private var addressText: TextView? = null
    private var postcodeText: TextView? = null
    private var telephoneText: TextView? = null
    private var mobileText: TextView? = null
    private var emailText: TextView? = null
    private var workPhoneText: TextView? = null
    private var occupationText: TextView? = null
    private var notesText: TextView? = null
    private var statusText: TextView? = null
    /**
     * Each icon field is registered with this fragment as its click listener in onViewCreated.
     */
    private var workPhoneIcon: ImageView? = null
    private var emailIcon: ImageView? = null
    private var copyIcon: ImageView? = null
    private var phoneIcon: ImageView? = null
    private var mobileIcon: ImageView? = null
    private var addressIcon: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when no Bundle was set; newInstance always
        // sets one, under ARG_PARAM1, so that constant and this literal key must stay equal.
        patientDetails = requireArguments().getParcelable("patientDetails")
    }

    /**
     * Inflates the layout without attaching it (the fragment manager attaches the returned view),
     * looks up each required view and packs them all into the ScrollFormViews holder.
     */
    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(
            R.layout.fragment_demographics, container, false
        )
        // Each lookup fails fast: a missing id throws NullPointerException naming the resource, so
        // a layout edit that drops a view crashes here instead of later in onViewCreated.
        val occupationLayout = rootView.findViewById<LinearLayout>(R.id.occupation_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.occupation_layout)
            )
        val occupationRow = rootView.findViewById<LinearLayout>(R.id.occupation_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.occupation_row)
            )
        // Label and row views such as this one are fetched only so they can be passed into the
        // holder.
        val occupationLabel =
            rootView.findViewById<EmisTextView>(R.id.occupation_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.occupation_label)
                )
        val occupationText =
            rootView.findViewById<EmisTextView>(R.id.occupation_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.occupation_text)
                )
        val dobText =
            rootView.findViewById<EmisTextView>(R.id.dob_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.dob_text)
                )
        val emailLayout = rootView.findViewById<LinearLayout>(R.id.email_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.email_layout)
            )
        val addressIcon = rootView.findViewById<EmisImageView>(R.id.address_icon)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.address_icon)
            )
        val emailRow = rootView.findViewById<LinearLayout>(R.id.email_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.email_row)
            )
        val emailLabel =
            rootView.findViewById<EmisTextView>(R.id.email_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.email_label)
                )
        val emailText =
            rootView.findViewById<EmisTextView>(R.id.email_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.email_text)
                )
        val postcodeLayout = rootView.findViewById<LinearLayout>(R.id.postcode_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.postcode_layout)
            )
        val postcodeRow = rootView.findViewById<LinearLayout>(R.id.postcode_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.postcode_row)
            )
        val postcodeLabel =
            rootView.findViewById<EmisTextView>(R.id.postcode_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.postcode_label)
                )
        val postcodeText =
            rootView.findViewById<EmisTextView>(R.id.postcode_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.postcode_text)
                )
        val carersLayout = rootView.findViewById<LinearLayout>(R.id.carers_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.carers_layout)
            )
        val carersHeaderLayout = rootView.findViewById<LinearLayout>(R.id.carers_header_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.carers_header_layout)
            )
        val carersLabel =
            rootView.findViewById<EmisTextView>(R.id.carers_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.carers_label)
                )
        val carersContainer = rootView.findViewById<LinearLayout>(R.id.carers_container)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.carers_container)
            )
        val identifierText =
            rootView.findViewById<EmisTextView>(R.id.identifier_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.identifier_text)
                )
        val copyIcon = rootView.findViewById<EmisImageView>(R.id.copy_icon)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.copy_icon)
            )
        val notesLayout = rootView.findViewById<LinearLayout>(R.id.notes_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.notes_layout)
            )
        val notesLabel =
            rootView.findViewById<EmisTextView>(R.id.notes_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.notes_label)
                )
        val notesText =
            rootView.findViewById<EmisTextView>(R.id.notes_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.notes_text)
                )
        val telephoneLayout = rootView.findViewById<LinearLayout>(R.id.telephone_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.telephone_layout)
            )
        val telephoneRow = rootView.findViewById<LinearLayout>(R.id.telephone_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.telephone_row)
            )
        val phoneIcon = rootView.findViewById<EmisImageView>(R.id.phone_icon)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.phone_icon)
            )
        val telephoneLabel =
            rootView.findViewById<EmisTextView>(R.id.telephone_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.telephone_label)
                )
        val telephoneText =
            rootView.findViewById<EmisTextView>(R.id.telephone_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.telephone_text)
                )
        val interpreterLayout = rootView.findViewById<LinearLayout>(R.id.interpreter_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.interpreter_layout)
            )
        val interpreterLabel =
            rootView.findViewById<EmisTextView>(R.id.interpreter_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.interpreter_label)
                )
        val interpreterText =
            rootView.findViewById<EmisTextView>(R.id.interpreter_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.interpreter_text)
                )
        val languageLayout = rootView.findViewById<LinearLayout>(R.id.language_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.language_layout)
            )
        val languageLabel =
            rootView.findViewById<EmisTextView>(R.id.language_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.language_label)
                )
        val languageText =
            rootView.findViewById<EmisTextView>(R.id.language_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.language_text)
                )
        val workPhoneIcon = rootView.findViewById<EmisImageView>(R.id.work_phone_icon)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.work_phone_icon)
            )
        val workPhoneLayout = rootView.findViewById<LinearLayout>(R.id.work_phone_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.work_phone_layout)
            )
        val workPhoneRow = rootView.findViewById<LinearLayout>(R.id.work_phone_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.work_phone_row)
            )
        val emailIcon = rootView.findViewById<EmisImageView>(R.id.email_icon)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.email_icon)
            )
        val workPhoneLabel =
            rootView.findViewById<EmisTextView>(R.id.work_phone_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.work_phone_label)
                )
        val workPhoneText =
            rootView.findViewById<EmisTextView>(R.id.work_phone_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.work_phone_text)
                )
        val fullNameText =
            rootView.findViewById<EmisTextView>(R.id.full_name_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.full_name_text)
                )
        val communityFirstLayout = rootView.findViewById<LinearLayout>(R.id.community_first_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.community_first_layout)
            )
        val communityFirstLabel =
            rootView.findViewById<EmisTextView>(R.id.community_first_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.community_first_label)
                )
        val communityFirstText =
            rootView.findViewById<EmisTextView>(R.id.community_first_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.community_first_text)
                )
        val communitySecondLayout = rootView.findViewById<LinearLayout>(R.id.community_second_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.community_second_layout)
            )
        val communitySecondLabel =
            rootView.findViewById<EmisTextView>(R.id.community_second_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.community_second_label)
                )
        val communitySecondText =
            rootView.findViewById<EmisTextView>(R.id.community_second_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.community_second_text)
                )
        val nameLayout = rootView.findViewById<LinearLayout>(R.id.name_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.name_layout)
            )
        val nameText =
            rootView.findViewById<EmisTextView>(R.id.name_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.name_text)
                )
        val headerLayout = rootView.findViewById<LinearLayout>(R.id.header_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.header_layout)
            )
        val statusLayout = rootView.findViewById<LinearLayout>(R.id.status_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.status_layout)
            )
        val statusRow = rootView.findViewById<LinearLayout>(R.id.status_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.status_row)
            )
        val statusLabel =
            rootView.findViewById<EmisTextView>(R.id.status_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.status_label)
                )
        val statusText =
            rootView.findViewById<EmisTextView>(R.id.status_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.status_text)
                )
        // The scroll container is looked up only to be handed to the holder; no field of this
        // class keeps it.
        val scrollView = rootView.findViewById<ScrollView>(R.id.scroll_view)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.scroll_view)
            )
        val firstLineLayout = rootView.findViewById<LinearLayout>(R.id.first_line_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.first_line_layout)
            )
        val firstLineRow = rootView.findViewById<LinearLayout>(R.id.first_line_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.first_line_row)
            )
        val firstLineLabel =
            rootView.findViewById<EmisTextView>(R.id.first_line_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.first_line_label)
                )
        val addressText =
            rootView.findViewById<EmisTextView>(R.id.address_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.address_text)
                )
        val mobileLayout = rootView.findViewById<LinearLayout>(R.id.mobile_layout)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.mobile_layout)
            )
        val mobileRow = rootView.findViewById<LinearLayout>(R.id.mobile_row)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.mobile_row)
            )
        val mobileIcon = rootView.findViewById<EmisImageView>(R.id.mobile_icon)
            ?: throw NullPointerException(
                "Missing required view with ID: "
                        + rootView.resources.getResourceName(R.id.mobile_icon)
            )
        val mobileLabel =
            rootView.findViewById<EmisTextView>(R.id.mobile_label)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.mobile_label)
                )
        val mobileText =
            rootView.findViewById<EmisTextView>(R.id.mobile_text)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + rootView.resources.getResourceName(R.id.mobile_text)
                )
        // Arguments are positional and many share a type, so this order must match the
        // ScrollFormViews parameter list exactly; swapping two LinearLayouts or two EmisTextViews
        // still compiles but wires the wrong view. The cast throws ClassCastException if the
        // inflated root is not a LinearLayout.
        fragmentDemographicsBinding = ScrollFormViews(
            rootView as LinearLayout, occupationLayout, occupationRow, occupationLabel, occupationText, dobText,
            emailLayout, addressIcon, emailRow, emailLabel, emailText,
            postcodeLayout, postcodeRow, postcodeLabel, postcodeText, carersLayout, carersHeaderLayout, carersLabel,
            carersContainer, identifierText, copyIcon, notesLayout, notesLabel, notesText, telephoneLayout,
            telephoneRow, phoneIcon, telephoneLabel, telephoneText, interpreterLayout, interpreterLabel,
            interpreterText, languageLayout,
            languageLabel, languageText, workPhoneIcon, workPhoneLayout, workPhoneRow, emailIcon, workPhoneLabel,
            workPhoneText, fullNameText, communityFirstLayout, communityFirstLabel, communityFirstText,
            communitySecondLayout, communitySecondLabel, communitySecondText, nameLayout, nameText, headerLayout,
            statusLayout, statusRow, statusLabel, statusText, scrollView, firstLineLayout, firstLineRow,
            firstLineLabel,
            addressText, mobileLayout, mobileRow, mobileIcon, mobileLabel, mobileText
        )
        // Whatever view is returned becomes the fragment's view and is the one passed to
        // onViewCreated.
        return fragmentDemographicsBinding.layout1
    }

    /**
     * Runs after onCreateView, so the holder is ready; it copies holder views into fields, wires
     * icon clicks, builds the carer list and then fills every row from patientDetails.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Which numbered holder property feeds each field is fixed only by these assignments; the
        // rest of the method trusts the field names, so any change here moves data to a different
        // row.
        nameText = fragmentDemographicsBinding.text25
        dobText = fragmentDemographicsBinding.text3
        identifierText = fragmentDemographicsBinding.text9
        fullNameText = fragmentDemographicsBinding.text20
        firstLineLayout = fragmentDemographicsBinding.layout24
        addressText = fragmentDemographicsBinding.text29
        postcodeText = fragmentDemographicsBinding.text7
        telephoneLayout = fragmentDemographicsBinding.layout12
        telephoneText = fragmentDemographicsBinding.text13
        phoneIcon = fragmentDemographicsBinding.image3
        // Each icon routes to onClick on this fragment, which branches on the view's id, so the id
        // in the layout decides the action taken.
        phoneIcon?.setOnClickListener(this)
        mobileLayout = fragmentDemographicsBinding.layout26
        mobileText = fragmentDemographicsBinding.text31
        mobileIcon = fragmentDemographicsBinding.image6
        mobileIcon?.setOnClickListener(this)
        workPhoneLayout = fragmentDemographicsBinding.layout16
        workPhoneText = fragmentDemographicsBinding.text19
        workPhoneIcon = fragmentDemographicsBinding.image4
        workPhoneIcon?.setOnClickListener(this)
        emailText = fragmentDemographicsBinding.text5
        addressIcon = fragmentDemographicsBinding.image1
        addressIcon?.setOnClickListener(this)
        emailLayout = fragmentDemographicsBinding.layout4
        emailIcon = fragmentDemographicsBinding.image5
        emailIcon?.setOnClickListener(this)
        statusLayout = fragmentDemographicsBinding.layout22
        statusText = fragmentDemographicsBinding.text27
        occupationLayout = fragmentDemographicsBinding.layout2
        occupationText = fragmentDemographicsBinding.text2
        notesText = fragmentDemographicsBinding.text11
        copyIcon = fragmentDemographicsBinding.image2
        copyIcon?.setOnClickListener(this)
        // patientAssociates holds JSON; when its size() is above zero its text form is parsed back
        // into typed objects with the TypeToken from PatientAssociatesListType.
        val associates = patientDetails?.patientAssociates
        var patientAssociatesList: List<PatientAssociates>? = null
        // A null or empty array leaves the list null, which the check below treats the same as
        // having no carers.
        if (associates != null && associates.size() > 0) {
            // A null result from fromJson passes the nullable cast and also leads to the carers
            // section being hidden.
            patientAssociatesList = JsonUtils.fromJson(
                associates.toString(),
                PatientAssociatesListType().type
            ) as List<PatientAssociates>?
        }
        carersLayout = fragmentDemographicsBinding.layout8
        // Carers are listed only when AppUtils.isSessionIdAtLeast(3) holds and the parsed list is
        // non-empty.
        if (AppUtils.isSessionIdAtLeast(3) && patientAssociatesList != null && patientAssociatesList!!.size > 0) {

            carersLayout?.visibility = View.VISIBLE

            getView()
            // Each carer gets its own inflated row in this container, in list order.
            carersContainer = fragmentDemographicsBinding.layout10
            // count is the index of the current carer in patientAssociatesList, the position later
            // handed to the detail dialog.
            var count: Int = 0
            for (patientAssociates in patientAssociatesList!!) {
                // Inflating against carersContainer with attachToRoot false gives the row the
                // container's layout params without adding it; the row is added explicitly once
                // its texts are set.
                val carerView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_carer_item, carersContainer, false)
                val carerText = carerView.findViewById<TextView>(R.id.tv_carer_name)
                // Length of the name, or 0 when it is missing; it marks where the separator
                // begins.
                val nameStart = patientAssociates.displayName?.length ?: 0
                // -1 when either the name or the relationship is missing
                val nameStatusStart: Int
                if (patientAssociates.displayName != null
                    && patientAssociates.relationshipToPatient != null
                ) {
                    // The 3 is the length of the " - " separator. Example: a 7-character name and
                    // the relationship "Mother" give nameStart 7 and nameStatusStart 7 + 3 + 6 =
                    // 16, the full length of the text built below.
                    nameStatusStart = nameStart + 3 + patientAssociates.relationshipToPatient!!.length
                } else nameStatusStart = -1
                // A missing part is written as empty text, so the separator is always present.
                val formattedText = SpannableString(
                    patientAssociates.displayName.orEmpty() + " - " +
                            patientAssociates.relationshipToPatient.orEmpty()
                )
                // Spans are applied only when a name exists; with no name the text starts with " -
                // " and is left unstyled.
                if (patientAssociates.displayName != null) {
                    // Resolving the colors needs a Context, so without one both color spans are
                    // skipped, while the italic span below is still applied.
                    val ctx = context
                    if (ctx != null) {
                        // Colors characters 0 up to nameStart in the carer-name color; in the
                        // example above, the 7 name characters.
                        formattedText.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    ctx,
                                    R.color.carer_name
                                )
                            ), 0, nameStart, 0
                        )
                        if (nameStatusStart != -1) {
                            // Colors the separator plus relationship, nameStart up to
                            // nameStatusStart, in the relationship color; in the example that is
                            // characters 7 to 16, " - Mother".
                            formattedText.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        ctx,
                                        R.color.carer_relationship
                                    )
                                ), nameStart, nameStatusStart, 0
                            )
                        }
                    }
                    // Italicises the same range, so the separator and relationship render italic
                    // while the name stays upright. When only the relationship is missing,
                    // nameStatusStart is -1 and the text "name - " gets just the name color.
                    if (nameStatusStart != -1) {
                        formattedText.setSpan(StyleSpan(Typeface.ITALIC), nameStart, nameStatusStart, 0)
                    }
                }
                carerText.setText(formattedText, TextView.BufferType.SPANNABLE)
                val carerTypeText = carerView.findViewById<TextView>(R.id.tv_carer_type)
                // The carer-type TextView is filled by bindCarerType from the same associate.
                bindCarerType(carerTypeText, patientAssociates)
                // Rows are added in iteration order, so the row at position n is the one whose
                // listener captures carerPosition n.
                carersContainer?.addView(carerView)
                // Kotlin lambdas capture a var by reference, so reading count inside the listener
                // would give its value after the loop, the list size, for every row; copying it
                // into a val pins each row's own index, e.g. 0, 1 and 2 for three carers.
                val finalCount: Int = count
                // On tap, opens a new DemographicsDetailDialog with the whole PatientDetails under
                // "patientDetails" and this carer's index under "carerPosition", rather than the
                // single associate; nothing happens if patientDetails or its associates are null
                // at tap time.
                carerView.setOnClickListener(View.OnClickListener { v: View? -> val carerPosition = finalCount
                    if (patientDetails != null && patientDetails!!.patientAssociates != null) {
                        val bundle = Bundle()
                        bundle.putParcelable("patientDetails", patientDetails)
                        bundle.putInt("carerPosition", carerPosition)
                        val detailDialog = DemographicsDetailDialog()
                        detailDialog.setArguments(bundle)
                        // A tap while the fragment has no activity does nothing, since there is
                        // then no fragment manager to show the dialog with.
                        if (getActivity() != null) {
                            val fragmentManager = getActivity()!!.supportFragmentManager
                            if (fragmentManager != null) {
                                detailDialog.show(
                                    fragmentManager,
                                    "DemographicDialogFragment"
                                )
                            }
                        }
                    } })
                // Incremented after the listener has taken its copy, so the next row gets the next
                // index.
                count++
            }
        } else {
            // Hidden both when the session check fails and when there are no parsed carers.
            carersLayout?.visibility = View.GONE
        }

        getView()
        // Community fields are fetched from the holder here and used only by the block below.
        communityFirstText = fragmentDemographicsBinding.text22
        communitySecondText = fragmentDemographicsBinding.text24
        communityFirstLayout = fragmentDemographicsBinding.layout18
        communitySecondLayout = fragmentDemographicsBinding.layout19

        // Both organisation rows appear only when the feature flag is on and the cached user's
        // organisation type is exactly "Community", case-sensitive; a missing user or config makes
        // the comparison false.
        if (
            UserFeatureFlags.isFeature20EnabledAlt() &&
            UserSessionCache.getUser()?.orgConfig?.organisationType == "Community"
        ) {
            communityFirstLayout?.visibility = View.VISIBLE
            communitySecondLayout?.visibility = View.VISIBLE
            // The two rows are shown together even when either value is empty, because their
            // visibility depends only on the condition above.
            communityFirstText?.text = patientDetails?.patientRegisteredOrganisation
            communitySecondText?.text = patientDetails?.patientRegisteredOrgTelephoneNumber
        } else {
            communityFirstLayout?.visibility = View.GONE
            communitySecondLayout?.visibility = View.GONE
        }

        // The language row is shown only when a main language exists, and the interpreter row is
        // considered only inside this block, so without a language neither row is set here and
        // both keep the visibility the layout gives them.
        val language: MainLanguage? = patientDetails?.mainLanguage
        if (language != null) {

            fragmentDemographicsBinding.layout15?.visibility = View.VISIBLE
            fragmentDemographicsBinding.text17?.setText(language.description)
            val interpreter: String? = patientDetails?.interpreterRequired
            if (interpreter != null) {
                fragmentDemographicsBinding.layout14?.visibility = View.VISIBLE
                // Only the exact string "true" shows the yes text; any other non-null value, such
                // as "false" or "TRUE", shows no.
                fragmentDemographicsBinding.text15?.setText(
                    if ((interpreter == "true")) getString(R.string.yes) else getString(
                        R.string.no
                    )
                )
            }
        }

        // valueOrEmpty turns null, empty or "0" into an empty string, so such values show as blank
        // rather than as "null" or "0".
        nameText?.text = valueOrEmpty(patientDetails?.name)
        // The stored birth date is read with the pattern yyyy-MM-dd'T'HH:mm:ss and written as
        // dd-MMM-yyyy after the label; a missing or "0" date is passed on as an empty string.
        val dob = getString(R.string.date_of_birth_label) + " " + DateTimeUtils.reformatDate(
            valueOrEmpty(patientDetails?.birthDate),
            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
        )
        dobText?.text = dob
        // The view kept in identifierText shows the gender label followed by the gender value.
        val identifier = getString(R.string.gender_label) + " " + valueOrEmpty(patientDetails?.gender)
        identifierText?.text = identifier

        // The view kept in fullNameText shows the identifier label from AppUtils, then the primary
        // identifier passed through AppUtils.formatPhoneNumber.
        val fullName = AppUtils.getIdentifierLabel() + " " +
                AppUtils.formatPhoneNumber(valueOrEmpty(patientDetails?.primaryIdentifier))
        fullNameText?.text = fullName
        // postcodeText shows statusDescription; the inline check is the same rule as valueOrEmpty
        // (empty or "0" becomes blank), and this method never changes the row's visibility, so a
        // blank value still leaves it in place.
        postcodeText?.text =
            if (TextUtils.isEmpty(patientDetails?.statusDescription) ||
                patientDetails?.statusDescription.equals(
                    "0", ignoreCase = true
                )
            ) "" else patientDetails?.statusDescription
        // The first-line row shows usualGP and is set to GONE when hasValue rejects it, so a "0"
        // GP hides the whole row.
        addressText?.text = valueOrEmpty(patientDetails?.usualGP)
        firstLineLayout?.visibility =
            if (hasValue(patientDetails?.usualGP)) View.VISIBLE else View.GONE
        // Each contact row below follows one rule: visible only when hasValue accepts its value,
        // with the text set through valueOrEmpty. The telephone row uses homePhone, the row held
        // in mobileLayout uses workPhone, and the row held in workPhoneLayout uses mobilePhone.
        telephoneLayout?.visibility =
            if (hasValue(patientDetails?.homePhone)) View.VISIBLE else View.GONE
        telephoneText?.text = valueOrEmpty(patientDetails?.homePhone)
        mobileLayout?.visibility =
            if (hasValue(patientDetails?.workPhone)) View.VISIBLE else View.GONE
        mobileText?.text = valueOrEmpty(patientDetails?.workPhone)
        // The row held in occupationLayout shows accessInstructions.
        occupationLayout?.visibility =
            if (hasValue(patientDetails?.accessInstructions)) View.VISIBLE else View.GONE
        occupationText?.text =
            valueOrEmpty(patientDetails?.accessInstructions)
        workPhoneLayout?.visibility =
            if (hasValue(patientDetails?.mobilePhone)) View.VISIBLE else View.GONE
        workPhoneText?.text = valueOrEmpty(patientDetails?.mobilePhone)
        // The email row shows primaryEmailAddress; the address-icon tap in onClick uses whatever
        // text emailText holds.
        emailLayout?.visibility =
            if (hasValue(patientDetails?.primaryEmailAddress)) View.VISIBLE else View.GONE
        emailText?.text = valueOrEmpty(patientDetails?.primaryEmailAddress)
        // When a postcode exists it goes on its own line under the address, joined with the
        // platform line separator; otherwise the address is shown alone.
        notesText?.text = if (!TextUtils.isEmpty(
                patientDetails?.postcode
            )
        ) patientDetails?.address + System.getProperty(
            "line.separator"
        ) + patientDetails
            ?.postcode else patientDetails?.address

        statusLayout?.visibility =
            if (hasValue(patientDetails?.patientStatus)) View.VISIBLE else View.GONE
        statusText?.text =
            valueOrEmpty(patientDetails?.patientStatus)
        // For a patient whose status is exactly "Deceased", case-sensitive, the phone, mobile,
        // email, work-phone and address icons are hidden; the copy icon, which opens the map, is
        // not touched by this block.
        if (!TextUtils.isEmpty(patientDetails?.patientStatus)) {
            if (patientDetails?.patientStatus == "Deceased") {
                phoneIcon?.visibility = View.GONE
                mobileIcon?.visibility = View.GONE
                emailIcon?.visibility = View.GONE
                workPhoneIcon?.visibility = View.GONE
                addressIcon?.visibility = View.GONE
            }
        }

    }

    /**
     * Dispatches by view id, so it reacts only to views that carry one of these ids and were given
     * this fragment as listener in onViewCreated.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.phone_icon) {
            // Each dial icon passes the field shown beside it: the work-phone icon dials
            // mobilePhone and the mobile icon dials workPhone, matching what workPhoneText and
            // mobileText display.
            dialNumber(patientDetails?.homePhone)
        } else if (view.id == R.id.work_phone_icon) {
            dialNumber(patientDetails?.mobilePhone)
        } else if (view.id == R.id.mobile_icon) {
            dialNumber(patientDetails?.workPhone)
        } else if (view.id == R.id.email_icon) {
            sendEmail(patientDetails?.mobilePhone)
        } else if (view.id == R.id.copy_icon) {
            // The copy icon opens a map from the address and postcode, and only when
            // patientDetails is set.
            if (patientDetails != null) {
                openMap(patientDetails!!.address, patientDetails!!.postcode)
            }
        } else if (view.id == R.id.address_icon) {
            // The address icon sends an email to the current text of emailText, which
            // onViewCreated filled from primaryEmailAddress; it needs the fragment to still have a
            // Context.
            if (this.context != null) {
                AppUtils.sendEmail(emailText?.text.toString(), this.context!!)
            }
        }
    }

    companion object {
        /**
         * Argument key that must match the literal read in onCreate.
         */
        private const val ARG_PARAM1 = "patientDetails"

        /**
         * Puts the details into the arguments Bundle, which the framework keeps when it recreates
         * the fragment, unlike a constructor argument.
         */
        fun newInstance(patientDetails: PatientDetails?): PatientDemographicsFragment {
            val args: Bundle = Bundle()
            args.putParcelable(ARG_PARAM1, patientDetails)
            val fragment: PatientDemographicsFragment = PatientDemographicsFragment()
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Returns the value when hasValue accepts it and "" otherwise; null, "" and "0" all give
         * "", while "01234" is returned unchanged.
         */
        private fun valueOrEmpty(value: String?): String? {
            return if (hasValue(value)) value else ""
        }

        /**
         * A value counts only when it is non-empty and is not "0"; " " and "00" still count as
         * values.
         */
        private fun hasValue(value: String?): Boolean {
            return !TextUtils.isEmpty(value) && !value.equals("0", ignoreCase = true)
        }
    }
}
