/*
 * Shows a full-screen menu of "add" actions over the care record screen and turns each tap into
 * navigation inside the hosting CareRecordActivity. onCreate reads the prescription permission
 * from the arguments and loads the care plan resource lists from the store. onViewCreated wires
 * the click listeners and enables, hides or relabels entries based on that permission, the cached
 * user session, feature flags and network state. onClick dismisses the menu and opens the matching
 * fragment or a warning dialog. Results come back later through accept, for the picked care plan,
 * and onResult, for the patient status alert.
 */
package com.beltalia.emismobile.carerecord.addfloat

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.CareRecordResources.ColorResources
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.addmedication.AddMedicationFragment
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.addtask.AddTaskFragment
import com.beltalia.emismobile.carerecord.addgoal.MasterCarePlanPreviewFragment
import com.beltalia.emismobile.carerecord.appointment.book.BookAppointmentFragment
import com.beltalia.emismobile.carerecord.binding.FragmentAddFloatBinding
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache

/**
 * Acts as its own click listener, as the Consumer for the care plan picker and as the result
 * listener for the patient status alert, so all three paths come back to this instance and use its
 * activity reference.
 */
class AddFloatDialogFragment : BaseDialogFragment(), View.OnClickListener, Consumer<IDisplayText?>,
    BaseDialogFragment.DialogResultListener {

    /**
     * Set in onAttach. Every navigation call on it is a safe call, so that call is skipped while
     * it is null.
     */
    private var activity: CareRecordActivity? = null
    private var consultationLabel: TextView? = null
    private var appointmentLabel: TextView? = null
    private var appointmentLayout: LinearLayout? = null
    private var patientLayout: LinearLayout? = null
    private var prescriptionLayout: LinearLayout? = null
    private var prescriptionLabel: TextView? = null
    private var prescriptionIcon: ImageView? = null
    private var taskLabel: TextView? = null
    /**
     * Read once in onCreate. Bundle.getBoolean returns false when the key is absent, which leaves
     * the prescription entry disabled.
     */
    private var isPrescriptionAuthorized = false
    /**
     * Loaded in onCreate and passed unchanged to ItemPickerDialog when the care plan entry is
     * tapped. It is null if the store is null.
     */
    private var allCarePlanResources: ArrayList<CarePlanResources?>? = null
    private var frequentCarePlanResources: ArrayList<CarePlanResources?>? = null
    private var carePlanDataSource: CareRecordStore? = null

    /**
     * Assigned in onCreateView, so only onViewCreated and later callbacks may touch it.
     */
    private lateinit var binding: FragmentAddFloatBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carePlanDataSource = GsonProvider.create()
        // requireArguments throws if the fragment was created without an arguments bundle.
        isPrescriptionAuthorized = requireArguments().getBoolean("isUserAuthorizedForPrescription")
        allCarePlanResources = carePlanDataSource?.getAllCarePlanResources()
        frequentCarePlanResources = carePlanDataSource?.getCarePlanResources()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The dialog window already exists when a DialogFragment's view is created. Clearing its
        // background here lets the inflated layout supply everything visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = FragmentAddFloatBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Sizing is applied in onStart, once the dialog window is set up. Stretching it to match
     * parent makes the outer layout cover the whole screen, so a tap anywhere outside an entry
     * dismisses the menu.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val params = window.attributes
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.MATCH_PARENT
                this.dialog?.window?.attributes = params
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.dialogFloatOuterLayout.setOnClickListener(this)
        binding.floatConsultationLayout.setOnClickListener(this)
        binding.floatReferralLayout.setOnClickListener(this)
        binding.floatTaskLayout.setOnClickListener(this)

        prescriptionLayout = binding.floatPrescriptionLayout
        prescriptionLayout?.setOnClickListener(this)
        // A disabled view does not deliver clicks, so the listener set just above fires only for
        // an authorized user.
        prescriptionLayout?.isEnabled = isPrescriptionAuthorized
        prescriptionLabel = binding.floatPrescriptionLabel
        taskLabel = binding.floatTaskLabel
        consultationLabel = binding.floatConsultationLabel
        appointmentLabel = binding.floatAppointmentLabel
        prescriptionIcon = binding.floatPrescriptionIcon

        // The label and icon colours follow the enabled state. Both calls need the activity, so
        // before attach they keep the colours from the layout.
        if (prescriptionLayout?.isEnabled == false) {
            activity?.let {
                prescriptionLabel?.setTextColor(ContextCompat.getColor(it, ColorResources.floatItemDisabled))
            }
            setIconColor(prescriptionIcon, ColorResources.floatItemDisabled)
        } else {
            activity?.let {
                prescriptionLabel?.setTextColor(ContextCompat.getColor(it, ColorResources.floatItemEnabled))
            }
            setIconColor(prescriptionIcon, ColorResources.floatItemEnabled)
        }

        appointmentLayout = binding.floatAppointmentLayout
        patientLayout = binding.floatPatientLayout
        patientLayout?.setOnClickListener(this)
        // With no cached user, a null session is passed, and the patient entry is hidden unless
        // AppUtils.hasSessionToken accepts it.
        val user = UserSessionCache.getUser()
        val session = if (user != null) user.session else null
        val isPatientRegistered = AppUtils.hasSessionToken(session)
        if (!isPatientRegistered) {
            patientLayout?.visibility = View.GONE
        }

        // This only ever switches the referral entry on. When the flag is off, it keeps the
        // visibility it was inflated with.
        if (UserFeatureFlags.isReferralDetailsAllowed()) {
            binding.floatReferralLayout.visibility = View.VISIBLE
        }

        binding.floatAddCarePlanLayout.setOnClickListener(this)
        // Requires both flags to be true. Otherwise GONE removes the entry from the layout
        // entirely.
        binding.floatAddCarePlanLayout.visibility = if (UserFeatureFlags.isCarePlanSyncAllowed() && UserFeatureFlags.isFeature20Enabled()) View.VISIBLE else View.GONE

        // Network state is checked once, when the view is created. Offline, the appointment row
        // loses its click listener, so taps on it do nothing until the menu is rebuilt.
        if (!ConnectivityChecker(requireContext()).isNetworkAvailable) {
            appointmentLabel?.isEnabled = false
            appointmentLabel?.setText(Strings.appointmentLabelOffline)
            appointmentLayout?.setOnClickListener(null)
        } else {
            appointmentLabel?.setText(Strings.appointmentLabelOnline)
            appointmentLabel?.isEnabled = true
            appointmentLayout?.setOnClickListener(this)
        }

        carePlanDataSource?.getAllCarePlanResources()
    }

    /**
     * Tints through AppUtils with the application context. Nothing happens before onAttach has set
     * the activity or when the icon is missing.
     */
    private fun setIconColor(image: ImageView?, resourceId: Int) {
        if (image != null && activity != null) {
            AppUtils.setImageViewTint(image, activity?.applicationContext, resourceId)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as CareRecordActivity?
    }

    /**
     * Dispatches on the view id in an if-else chain. Most branches dismiss the menu first and then
     * push a fragment into fragmentContainer under a fixed tag.
     */
    override fun onClick(view: View) {
        if (view.id == ViewIds.dialogFloatOuterLayout) { //outer container to hide this dialog
            dialog?.dismiss()
        } else if (view.id == ViewIds.floatConsultationLayout) {
            dialog?.dismiss()
            activity?.showFragment(ViewIds.fragmentContainer, AddConsultationFragment.Factory.newInstance(null, null), "Add_Consultation", true)
        } else if (view.id == ViewIds.floatTaskLayout) {
            dialog?.dismiss()
            activity?.showFragment(ViewIds.fragmentContainer, AddTaskFragment.Factory.newInstance(null), "Add_Task", true)
        } else if (view.id == ViewIds.floatPrescriptionLayout) {
                // No patient or an empty status opens add medication directly. A Deceased or
                // Inactive status shows a confirmation alert whose answer arrives in onResult. Any
                // other status opens add medication directly.
                val patient = activity?.patientDetails
                if (patient == null || TextUtils.isEmpty(patient.patientStatus)) {
                    openAddMedication()
                } else if (patient.patientStatus == "Deceased" || patient.patientStatus == "Inactive") {
                    dialog?.dismiss()
                    val dialogFragment = AlertDialogFragment.newInstance(
                        getString(Strings.patientStatusDialogTitle),
                        getString(Strings.patientStatusDialogMessage),
                        resources.getString(Strings.patientStatusDialogActionButton),
                        null,
                        resources.getString(Strings.patientStatusDialogDismissButton),
                        RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value
                    )
                    // Makes the alert's buttons call onResult with REQ_CODE_PATIENT_STATUS_DIALOG,
                    // even though this menu has just been dismissed.
                    dialogFragment.listener = this
                    val fm = activity?.supportFragmentManager
                    if (fm != null) {
                        dialogFragment.show(fm, "PatientStatusDialog")
                    }
                } else {
                    openAddMedication()
                }

        } else if (view.id == ViewIds.floatAppointmentLayout) {
            dialog?.dismiss()
            val slot = activity?.slot
            // Open episodes are looked up only when the activity has a slot. Without a slot, the
            // list stays null.
            val careEpisodeList = if (slot == null) null else GsonProvider.create().getOpenCareEpisodes(slot.patientId)
            // The warning needs an active session with an id of at least 2 and an empty episode
            // list. A null list does not equal 0, so it falls through to booking. For example,
            // session id 1 books directly even with zero episodes.
            if (AppUtils.hasActiveSession() && AppUtils.getSessionId() >= 2) {
                if (careEpisodeList?.size == 0) {
                    val dialogFragment = AlertDialogFragment.newInstance(
                        getString(Strings.bookAppointmentWarningTitle),
                        getString(Strings.bookAppointmentWarningMessage),
                        null,
                        null,
                        getString(Strings.dialogDismissButton),
                        RequestCode.NO_REQ_CODE.value
                    )
                    val fm = activity?.supportFragmentManager
                    if (fm != null) {
                        dialogFragment.show(fm, "BookAppointmentWarning")
                    }
                    // Returning skips the booking screen. The menu was already dismissed above.
                    return
                }
            }
            val bookAppointmentFragment = BookAppointmentFragment.newInstance(null)
            activity?.showFragment(ViewIds.fragmentContainer, bookAppointmentFragment, "Book_Appointment", true)
        } else if (view.id == ViewIds.floatPatientLayout) {
            dialog?.dismiss()
            if (activity != null) {
                var hasEpisode = false
                // && binds tighter than ||. Episodes count as present when episode management is
                // off, or when it is on and the slot's patient has at least one open care
                // episode. With no cached user or session, both tests are false and the warning is
                // shown.
                if (UserSessionCache.getUser()?.session?.episodeManagementEnabled == false || UserSessionCache.getUser()?.session?.episodeManagementEnabled == true && activity?.slot?.patientId != null && (GsonProvider.create().getOpenCareEpisodes(activity?.slot?.patientId!!)?.size ?: 0) > 0) {
                    hasEpisode = true
                }
                if (!hasEpisode) {
                    val title = activity?.resources?.getString(Strings.noCareEpisodeErrorTitle)
                    val message = activity?.resources?.getString(Strings.noCareEpisodeErrorMessage)
                    val heading = activity?.resources?.getString(Strings.dialogDismissButton)

                    val warningDialog = AlertDialogFragment.newInstance(
                        title,
                        message, null, null, heading, RequestCode.NO_REQ_CODE.value
                    )
                    // This alert goes through the activity's showDialogFragment, while the other
                    // alerts are shown directly on its supportFragmentManager.
                    activity?.showDialogFragment(warningDialog, "NoCareEpisodeErrorDialog")
                    return
                }
                val addAppointmentFragment = AddAppointmentScheduleFragment.newInstance(null, false)
                activity?.showFragment(ViewIds.fragmentContainer, addAppointmentFragment, "add_appointment_schedule", true
                )
            }
        } else if (view.id == ViewIds.floatReferralLayout) {
            dialog?.dismiss()
            dialog?.dismiss()
            val inboundReferralFragment = InboundReferralFragment.Factory.newInstance(null, false, false)
            activity?.showFragment(ViewIds.fragmentContainer, inboundReferralFragment, "Add_Referral", false)
        } else if (view.id == ViewIds.floatAddCarePlanLayout) {
            dialog?.dismiss()
            // The picker is shown on the parent fragment manager and reports the chosen item to
            // accept. Either list may be null if the store was null in onCreate.
            val dialogFragment = ItemPickerDialog.newInstance(allCarePlanResources, frequentCarePlanResources, ItemPickerType.MasterCarePlans)
            dialogFragment.listener = this
            dialogFragment.show(getParentFragmentManager(), "MasterCareplanTemplate")
        }
    }

    private fun openAddMedication() {
        dialog?.dismiss()
        activity?.showFragment(ViewIds.fragmentContainer, AddMedicationFragment.Factory.newInstance(null), "Add_Medication", true)
    }

    /**
     * Called by ItemPickerDialog with the chosen template. The cast expects a CarePlanResources,
     * like the items in the lists passed to the picker, and throws on null or on any other type.
     */
    override fun accept(obj: IDisplayText?) {
        val carePlanResources = obj as CarePlanResources
        val fragment = MasterCarePlanPreviewFragment()
        val bundle = Bundle()
        // The preview fragment reads the template as a Parcelable stored under
        // "carePlanResources".
        bundle.putParcelable("carePlanResources", carePlanResources)
        fragment.arguments = bundle
        activity?.showFragment(ViewIds.fragmentContainer, fragment, "Add_CarePlan", true)
    }

    /**
     * Only the patient status alert is handled. A positive result opens add medication despite the
     * Deceased or Inactive status, a cancel hides the activity's fab, and any other code or result
     * is ignored.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value) {
            if (resultCode == Activity.RESULT_OK) {
                activity?.showFragment(ViewIds.fragmentContainer, AddMedicationFragment.Factory.newInstance(null), "Add_Medication", true)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                activity?.setFabHidden(true)
            }
        }
    }

    /**
     * Runs on every dismissal, including the ones in onClick before navigating, so the fab is
     * shown again whichever entry was chosen. A later cancel in onResult hides it again.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.fab?.visibility = View.VISIBLE
    }

    companion object
}
