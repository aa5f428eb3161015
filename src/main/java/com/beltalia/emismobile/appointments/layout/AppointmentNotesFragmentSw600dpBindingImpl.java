/*
 * Binds an appointment slot, patient details, a notes string and the owning fragment onto the
 * sw600dp variant of the appointment notes layout, which DataBinderMapperImpl picks from the root
 * view's tag. Setters store values and set bits 1, 2, 4 and 8, and invalidateAll sets 16.
 * executeBindings clears the bits under the lock and rewrites only the groups matching masks 17
 * (slot), 18 (patient), 24 (notes) and 16 (listener). A click on actionView reaches onAction,
 * which dismisses whatever fragment is set at that moment.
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

public final class AppointmentNotesFragmentSw600dpBindingImpl extends AppointmentNotesBinding implements ActionClickListener.Callback {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Routes the three row layout ids to binding slots 21 to 23 so that mapBindings locates them
     * by id. They become birthDateLayout, genderLayout and identifierLayout.
     */
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(AppointmentsResources.ViewIds.BIRTH_DATE_ROW, 21);
        viewsWithIds.put(AppointmentsResources.ViewIds.GENDER_ROW, 22);
        viewsWithIds.put(AppointmentsResources.ViewIds.IDENTIFIER_ROW, 23);
    }

    /**
     * Created once in the constructor with this binding as its callback. It is set on actionView
     * only when bit 16 is pending.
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
     * Holds the pending bits: 1 slot, 2 patient details, 4 fragment, 8 notes and 16 full rebind.
     * Every access is inside a block synchronized on this object.
     */
    private long dirtyFlags;

    public AppointmentNotesFragmentSw600dpBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Gathers the 24 bound views of this layout into one array: slots 21 to 23 by id through
        // viewsWithIds, and the others by tag.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, includes, viewsWithIds));
    }

    private AppointmentNotesFragmentSw600dpBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The binding indices must line up with this layout. For example, slot 15 is
        // bookingNotesView and slot 9 is pendingView.
        super(bindingComponent, root, (LinearLayout) bindings[14], (EmisTextView) bindings[15], (LinearLayout) bindings[21], (EmisTextView) bindings[5], (LinearLayout) bindings[22], (EmisTextView) bindings[6], (LinearLayout) bindings[23], (EmisTextView) bindings[7], (EmisTextView) bindings[20], (LinearLayout) bindings[11], (EmisTextView) bindings[12], (LinearLayout) bindings[17], (EmisTextView) bindings[18], (EmisTextView) bindings[4], (LinearLayout) bindings[8], (EmisTextView) bindings[9]);
        this.dirtyFlags = -1L;
        rootLayout = (LinearLayout) bindings[0];
        // Removes the binding tags that mapBindings relied on to find each view.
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
        // Attaches this binding to the root view so that it can be found from the root.
        setRootTag(root);
        actionListener = new ActionClickListener(this);
        // Leaves only bit 16 pending in place of the -1 above. The first pass then rewrites every
        // view group and attaches the click listener.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing, because bit 16 alone satisfies masks 17, 18, 24 and 16 and
            // so covers every pending property.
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
        // The slot is stored before bit 1 is set, so any pass that sees the bit also reads this
        // slot. Only the mask 17 group reacts to it.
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
        // Bit 4 is covered by none of the masks in executeBindings, so no view changes here.
        // onAction reads the fragment when a click arrives.
        this.fragment = fragment;
        synchronized (this) {
            dirtyFlags |= 4L;
        }
        notifyPropertyChanged(AppointmentFlags.FRAGMENT);
        super.requestRebind();
    }

    @Override
    public final void setNotes(final String notes) {
        // Bit 8 falls only inside mask 24 (8 & 24 = 8, while 8 & 17 and 8 & 18 are 0), so a notes
        // change rewrites notesField alone.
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
        // Copies and zeroes the bits atomically. A setter that runs after this point marks a new
        // bit and schedules a further pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final Slot slot = this.slot;
        final PatientDetails patientDetails = this.patientDetails;
        final String notes = this.notes;
        // 17 combines slot bit 1 with full-rebind bit 16.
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
            // With no slot, all four slot strings are null, and the AppUtils helpers below
            // determine the resulting text and visibility.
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
            // Slot notes require AppUtils.isSessionIdAtLeast(7) together with valid notes, and
            // booking notes use the threshold 3. The & operator always runs both sides.
            boolean showSlotNotes = AppUtils.isSessionIdAtLeast(7) & hasSlotNotes;
            boolean showBookingNotes = AppUtils.isSessionIdAtLeast(3) & hasBookingNotes;
            // Reason and slot type visibility follow AppUtils.isValidString alone. The slot type
            // also controls pendingDivider together with pendingLayout.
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
            // These defaults are never applied, because every view write that uses them is gated
            // by mask 17, which was not matched here.
            slotTypeVisibility = 0;
            slotNotesVisibility = 0;
            reasonVisibility = 0;
            slotNotesText = null;
            reasonText = null;
            bookingNotesVisibility = 0;
            bookingNotesText = null;
            slotTypeText = null;
        }
        // 18 combines patient bit 2 with full-rebind bit 16.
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
            // Without patientDetails, the internal id is 0 and all strings are null, which ends
            // with detailsView shown and detailsLayout hidden.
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
            // Registered is true only when the status equals "1". A null status or any other value
            // gives false.
            if (registrationStatus != null) {
                registered = registrationStatus.equals("1");
            } else {
                registered = false;
            }
            if ((dirtyFlags & 18L) != 0L) {
                dirtyFlags |= registered ? 256L : 128L;
            }
            // AppUtils.formatPhoneNumber formats the primary identifier. The birth date is
            // reformatted between the given patterns, whose shapes are for example
            // 1980-03-05T00:00:00 and 05-Mar-1980.
            identifierText = AppUtils.formatPhoneNumber(validIdentifier);
            birthDateText = DateTimeUtils.reformatDate(validBirthDate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy");
            // Registered patients get a GONE status divider, and all others get VISIBLE.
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
            // A zero internal id keeps noIdOrRegistered at true; a nonzero id copies the
            // registered flag. For example, id 7 with status "1" gives true, so detailsView is
            // VISIBLE and detailsLayout is GONE. Id 7 with a null status gives the reverse.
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
        // 24 combines notes bit 8 with full-rebind bit 16. The notes string is applied unchanged,
        // without the AppUtils validity helpers.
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
        // The click listener is set only on a full pass, and it is always the single instance
        // built in the constructor.
        if ((dirtyFlags & 16L) != 0L) {
            actionView.setOnClickListener(actionListener);
        }
    }

    @Override
    public final void onAction() {

        // The fragment is looked up at click time, so the latest setFragment value is the one
        // dismissed, and a null fragment makes the click a no-op.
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
