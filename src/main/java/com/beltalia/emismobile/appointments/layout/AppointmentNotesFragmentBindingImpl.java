/*
 * Binds an appointment slot, patient details, a notes string and the owning fragment onto the
 * views of the default appointment notes layout. Each setter stores its value, sets one bit in
 * dirtyFlags (slot 1, patient 2, fragment 4, notes 8) and requests a rebind, while invalidateAll
 * sets bit 16. executeBindings takes and clears those bits under the lock. It then refreshes only
 * the view groups whose mask matches: 17 for slot views, 18 for patient views, 24 for the notes
 * field and 16 for the click listener. The fragment is never pushed to a view; onAction reads it
 * when the action view is clicked.
 */
package com.beltalia.emismobile.appointments.layout;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.beltalia.emismobile.appointments.AppointmentFlags;
import com.beltalia.emismobile.appointments.AppointmentsResources;
import com.beltalia.emismobile.appointments.listener.ActionClickListener;
import com.beltalia.emismobile.appointments.fragments.AppointmentNotesFragment;
import com.beltalia.emismobile.entities.PatientDetails;
import com.beltalia.emismobile.entities.Slot;
import com.beltalia.emismobile.framework.util.AppUtils;
import com.beltalia.emismobile.framework.util.DateTimeUtils;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class AppointmentNotesFragmentBindingImpl extends AppointmentNotesBinding implements ActionClickListener.Callback {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps the ids of the three row layouts to binding slots 21 to 23, so mapBindings finds them
     * by id rather than by tag. These slots become birthDateLayout, genderLayout and
     * identifierLayout.
     */
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(AppointmentsResources.ViewIds.BIRTH_DATE_ROW, 21);
        viewsWithIds.put(AppointmentsResources.ViewIds.GENDER_ROW, 22);
        viewsWithIds.put(AppointmentsResources.ViewIds.IDENTIFIER_ROW, 23);
    }

    /**
     * Built once in the constructor with this binding as its callback, and attached to actionView
     * only on a full pass (bit 16).
     */
    private final View.OnClickListener actionListener;
    private final LinearLayout rootLayout;
    private final EmisTextView notesField;
    private final View pendingDivider;
    private final View reasonDivider;
    private final View bookingNotesDivider;
    private final View statusDivider;
    private final View detailsView;
    private final LinearLayout detailsLayout;
    /**
     * Holds the pending-change bits: 1 slot, 2 patient details, 4 fragment, 8 notes and 16 full
     * rebind. It is read and written under this object's monitor.
     */
    private long dirtyFlags;

    public AppointmentNotesFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Collects the layout's 24 bound views into one array, using the id map for slots 21 to 23
        // and tags for the rest. The private constructor then casts them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, AppointmentNotesFragmentBindingImpl.includes, AppointmentNotesFragmentBindingImpl.viewsWithIds));
    }

    private AppointmentNotesFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // This index order must match the layout's binding indices. For example, slot 4 becomes
        // nameView and slot 20 becomes actionView.
        super(bindingComponent, root, (LinearLayout) bindings[14], (EmisTextView) bindings[15], (LinearLayout) bindings[21], (EmisTextView) bindings[5], (LinearLayout) bindings[22], (EmisTextView) bindings[6], (LinearLayout) bindings[23], (EmisTextView) bindings[7], (EmisTextView) bindings[20], (LinearLayout) bindings[11], (EmisTextView) bindings[12], (LinearLayout) bindings[17], (EmisTextView) bindings[18], (EmisTextView) bindings[4], (LinearLayout) bindings[8], (EmisTextView) bindings[9]);
        this.dirtyFlags = -1L;
        rootLayout = (LinearLayout) bindings[0];
        // Clears the binding tags that mapBindings used to locate each view.
        rootLayout.setTag(null);
        notesField = (EmisTextView) bindings[1];
        notesField.setTag(null);
        pendingDivider = (View) bindings[10];
        pendingDivider.setTag(null);
        reasonDivider = (View) bindings[13];
        reasonDivider.setTag(null);
        bookingNotesDivider = (View) bindings[16];
        bookingNotesDivider.setTag(null);
        statusDivider = (View) bindings[19];
        statusDivider.setTag(null);
        detailsView = (View) bindings[2];
        detailsView.setTag(null);
        detailsLayout = (LinearLayout) bindings[3];
        detailsLayout.setTag(null);
        bookingNotesLayout.setTag(null);
        bookingNotesView.setTag(null);
        birthDateView.setTag(null);
        genderView.setTag(null);
        identifierView.setTag(null);
        actionView.setTag(null);
        reasonLayout.setTag(null);
        reasonView.setTag(null);
        notesLayout.setTag(null);
        notesView.setTag(null);
        nameView.setTag(null);
        pendingLayout.setTag(null);
        pendingView.setTag(null);
        // Registers this binding on the root view so that the binding can be looked up from it.
        setRootTag(root);
        actionListener = new ActionClickListener(this);
        // Replaces the -1 set above with the single full-rebind bit 16. The first executeBindings
        // therefore refreshes every view group and attaches the click listener.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Overwrites the bits rather than ORing them in. 16 on its own matches every mask in
            // executeBindings (17, 18, 24 and 16), so no per-property bits are needed.
            dirtyFlags = 16L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    public final void setSlot(final Slot slot) {
        // The field is written before the bit is set, so a pass that sees bit 1 also sees the new
        // slot. Bit 1 refreshes only the views gated by mask 17.
        this.slot = slot;
        synchronized (this) {
            dirtyFlags |= 1L;
        }
        notifyPropertyChanged(AppointmentFlags.SLOT);
        super.requestRebind();
    }

    @Override
    public final void setPatientDetails(final PatientDetails patientDetails) {
        this.patientDetails = patientDetails;
        synchronized (this) {
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(AppointmentFlags.PATIENT);
        super.requestRebind();
    }

    @Override
    public final void setFragment(final AppointmentNotesFragment fragment) {
        // Bit 4 matches none of the masks in executeBindings, so setting the fragment changes no
        // view. The fragment is only read when onAction runs.
        this.fragment = fragment;
        synchronized (this) {
            dirtyFlags |= 4L;
        }
        notifyPropertyChanged(AppointmentFlags.FRAGMENT);
        super.requestRebind();
    }

    @Override
    public final void setNotes(final String notes) {
        // Bit 8 matches only mask 24. After setNotes alone, 8 & 17 = 0, 8 & 18 = 0 and 8 & 24 = 8,
        // so only notesField is rewritten.
        this.notes = notes;
        synchronized (this) {
            dirtyFlags |= 8L;
        }
        notifyPropertyChanged(AppointmentFlags.NOTES);
        super.requestRebind();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Takes and clears the pending bits in one locked step. A setter that runs during the rest
        // of this pass sets a fresh bit and triggers another pass, so its change is not lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final Slot slot = this.slot;
        final PatientDetails patientDetails = this.patientDetails;
        final String notes = this.notes;
        // 17 is slot bit 1 plus full-rebind bit 16.
        long slotDirty = dirtyFlags & 17L;
        String bookingNotesText;
        int reasonVisibility;
        int slotTypeVisibility;
        int slotNotesVisibility;
        int bookingNotesVisibility;
        String slotNotesText;
        String reasonText;
        String slotTypeText;
        if (slotDirty != 0L) {
            String slotNotes;
            String slotBookingNotes;
            String slotReason;
            String slotTypeDescription;
            // A null slot is handled like a slot whose four strings are all null, and the AppUtils
            // helpers below decide the text and visibility for that case.
            if (slot != null) {
                slotNotes = slot.notes;
                slotBookingNotes = slot.bookingNotes;
                slotReason = slot.reason;
                slotTypeDescription = slot.slotTypeDescription;
            } else {
                slotTypeDescription = null;
                slotReason = null;
                slotNotes = null;
                slotBookingNotes = null;
            }
            slotNotesText = AppUtils.getValidOrEmpty(slotNotes);
            boolean hasSlotNotes = AppUtils.isValidString(slotNotes);
            boolean hasBookingNotes = AppUtils.isValidString(slotBookingNotes);
            bookingNotesText = AppUtils.getValidOrEmpty(slotBookingNotes);
            reasonText = AppUtils.getValidOrEmpty(slotReason);
            boolean hasReason = AppUtils.isValidString(slotReason);
            slotTypeText = AppUtils.getValidOrEmpty(slotTypeDescription);
            boolean hasSlotType = AppUtils.isValidString(slotTypeDescription);
            if (slotDirty != 0L) {
                dirtyFlags |= hasReason ? 4096L : 2048L;
            }
            if ((dirtyFlags & 17L) != 0L) {
                dirtyFlags |= hasSlotType ? 1024L : 512L;
            }
            // Slot notes are shown only when AppUtils.isSessionIdAtLeast(7) passes and the notes
            // are valid, and booking notes use the threshold 3 in the same way. The
            // non-short-circuit & evaluates both operands every time.
            boolean showSlotNotes = AppUtils.isSessionIdAtLeast(7) & hasSlotNotes;
            boolean showBookingNotes = AppUtils.isSessionIdAtLeast(3) & hasBookingNotes;
            // Reason and slot type visibility depend only on AppUtils.isValidString. The slot type
            // result drives both pendingLayout and pendingDivider.
            reasonVisibility = hasReason ? View.VISIBLE : View.GONE;
            slotTypeVisibility = hasSlotType ? View.VISIBLE : View.GONE;
            if ((dirtyFlags & 17L) != 0L) {
                dirtyFlags |= showSlotNotes ? 65536L : 32768L;
            }
            if ((dirtyFlags & 17L) != 0L) {
                dirtyFlags |= showBookingNotes ? 262144L : 131072L;
            }
            slotNotesVisibility = showSlotNotes ? View.VISIBLE : View.GONE;
            bookingNotesVisibility = showBookingNotes ? View.VISIBLE : View.GONE;
        } else {
            // These defaults are never applied, because the view updates that would use them are
            // gated by the same mask 17 that skipped this branch.
            slotTypeVisibility = 0;
            slotNotesVisibility = 0;
            reasonVisibility = 0;
            slotNotesText = null;
            reasonText = null;
            bookingNotesVisibility = 0;
            bookingNotesText = null;
            slotTypeText = null;
        }
        // 18 is patient bit 2 plus full-rebind bit 16.
        long patientDirty = dirtyFlags & 18L;
        boolean noIdOrRegistered = true;
        boolean noInternalId;
        String birthDateText;
        boolean registered;
        int statusDividerVisibility;
        String nameText;
        String identifierText;
        String genderText;
        if (patientDirty != 0L) {
            String primaryIdentifier;
            String birthDate;
            int internalId;
            String gender;
            String name;
            String registrationStatus;
            // A null patientDetails is handled like a patient with internal id 0 and null strings,
            // which later shows detailsView and hides detailsLayout.
            if (patientDetails != null) {
                primaryIdentifier = patientDetails.getPrimaryIdentifier();
                birthDate = patientDetails.getBirthDate();
                internalId = patientDetails.getInternalId();
                gender = patientDetails.getGender();
                name = patientDetails.getName();
                registrationStatus = patientDetails.getRegistrationStatus();
            } else {
                internalId = 0;
                gender = null;
                name = null;
                registrationStatus = null;
                birthDate = null;
                primaryIdentifier = null;
            }
            String validIdentifier = AppUtils.getValidOrEmpty(primaryIdentifier);
            String validBirthDate = AppUtils.getValidOrEmpty(birthDate);
            noInternalId = internalId == 0;
            genderText = AppUtils.getValidOrEmpty(gender);
            nameText = AppUtils.getValidOrEmpty(name);
            if (patientDirty != 0L) {
                dirtyFlags |= noInternalId ? 16384L : 8192L;
            }
            // Only the exact string "1" counts as registered; null or any other value gives false.
            if (registrationStatus != null) {
                registered = registrationStatus.equals("1");
            } else {
                registered = false;
            }
            if ((dirtyFlags & 18L) != 0L) {
                dirtyFlags |= registered ? 256L : 128L;
            }
            // The primary identifier passes through AppUtils.formatPhoneNumber. The birth date is
            // converted between the two patterns, which describe for example 1980-03-05T00:00:00
            // going in and 05-Mar-1980 coming out.
            identifierText = AppUtils.formatPhoneNumber(validIdentifier);
            birthDateText = DateTimeUtils.reformatDate(validBirthDate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy");
            // The status divider is hidden for registered patients and shown for everyone else.
            statusDividerVisibility = registered ? View.GONE : View.VISIBLE;
        } else {
            statusDividerVisibility = 0;
            genderText = null;
            nameText = null;
            identifierText = null;
            birthDateText = null;
            registered = false;
            noInternalId = false;
        }
        long detailsDirty = dirtyFlags & 18L;
        int detailsViewVisibility;
        int detailsLayoutVisibility;
        if (detailsDirty != 0L) {
            // noIdOrRegistered starts true and stays true when the internal id is 0; otherwise it
            // takes the registered flag. For example, id 42 with status "2" gives false, so
            // detailsView is GONE and detailsLayout is VISIBLE. Id 0 with any status gives VISIBLE
            // and GONE.
            if (!noInternalId) {
                noIdOrRegistered = registered;
            }
            if (detailsDirty != 0L) {
                if (noIdOrRegistered) {
                    dirtyFlags = dirtyFlags | 64L | 1048576L;
                } else {
                    dirtyFlags = dirtyFlags | 32L | 524288L;
                }
            }
            detailsViewVisibility = noIdOrRegistered ? View.VISIBLE : View.GONE;
            detailsLayoutVisibility = noIdOrRegistered ? View.GONE : View.VISIBLE;
        } else {
            detailsViewVisibility = 0;
            detailsLayoutVisibility = 0;
        }
        // 24 is notes bit 8 plus full-rebind bit 16. The notes string is set exactly as given,
        // without the validity helpers used for the slot fields.
        if ((dirtyFlags & 24L) != 0L) {
            TextViewBindingAdapter.setText(notesField, notes);
        }
        if ((dirtyFlags & 17L) != 0L) {
            pendingDivider.setVisibility(slotTypeVisibility);
            reasonDivider.setVisibility(reasonVisibility);
            bookingNotesDivider.setVisibility(bookingNotesVisibility);
            bookingNotesLayout.setVisibility(bookingNotesVisibility);
            TextViewBindingAdapter.setText(bookingNotesView, bookingNotesText);
            reasonLayout.setVisibility(reasonVisibility);
            TextViewBindingAdapter.setText(reasonView, reasonText);
            notesLayout.setVisibility(slotNotesVisibility);
            TextViewBindingAdapter.setText(notesView, slotNotesText);
            pendingLayout.setVisibility(slotTypeVisibility);
            TextViewBindingAdapter.setText(pendingView, slotTypeText);
        }
        if ((dirtyFlags & 18L) != 0L) {
            statusDivider.setVisibility(statusDividerVisibility);
            detailsView.setVisibility(detailsViewVisibility);
            detailsLayout.setVisibility(detailsLayoutVisibility);
            TextViewBindingAdapter.setText(birthDateView, birthDateText);
            TextViewBindingAdapter.setText(genderView, genderText);
            TextViewBindingAdapter.setText(identifierView, identifierText);
            TextViewBindingAdapter.setText(nameView, nameText);
        }
        // Only a full rebind attaches the listener, and it attaches the same instance each time.
        if ((dirtyFlags & 16L) != 0L) {
            actionView.setOnClickListener(actionListener);
        }
    }

    @Override
    public final void onAction() {

        // Reads the fragment at click time, so the latest fragment passed to setFragment is the
        // one dismissed. With no fragment set, the click does nothing.
        final AppointmentNotesFragment fragment = this.fragment;

        boolean fragmentNotNull = false;

        fragmentNotNull = (fragment != null) ? true : false;

        if (fragmentNotNull) {

            fragment.dismiss();
        }
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }
}
