/*
 * Binds a care plan form layout to an EndCarePlanDialog view model and routes two clickable rows
 * back to that view model. The constructor maps the inflated views into a 25-slot array, hands
 * most of them to the superclass, keeps six more locally, creates two PositionClickListener
 * instances and calls invalidateAll. Setting the view model or invalidating raises bits in
 * mDirtyFlags and requests a rebind; executeBindings later consumes those bits to refresh texts.
 * Clicks arrive in onPositionClicked, which reads the current view model to either open a date
 * picker or dismiss the dialog.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.beltalia.emismobile.carerecord.CareRecordConstants;
import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.carerecord.careplan.edit.EndCarePlanDialog;
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment;
import com.beltalia.emismobile.carerecord.listeners.PositionClickListener;
import com.beltalia.emismobile.entities.CarePlanBase;
import com.beltalia.emismobile.framework.util.AppUtils;
import com.beltalia.emismobile.framework.util.DateTimeUtils;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;

import java.util.Calendar;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

/**
 * Implements PositionCallback so that both click listeners created in the constructor report back
 * through onPositionClicked with their fixed position number.
 */
public final class CarePlanItemBinding extends CarePlanFragmentBinding implements PositionClickListener.PositionCallback {


    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to their slot in the bindings array; it lists slots 10 to 24, and slots below
     * 10 are not listed here.
     */
    private static final SparseIntArray sViewsWithIds;
    // bit 0x2: viewModel changed, bit 0x4: one-time bindings
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(CareRecordResources.ViewIds.headerLabel, 10);
        sViewsWithIds.put(CareRecordResources.ViewIds.headerValue, 11);
        sViewsWithIds.put(CareRecordResources.ViewIds.firstEntryHint, 12);
        sViewsWithIds.put(CareRecordResources.ViewIds.firstEntryLabel, 13);
        sViewsWithIds.put(CareRecordResources.ViewIds.firstEntryRow, 14);
        sViewsWithIds.put(CareRecordResources.ViewIds.firstEntryInput, 15);
        sViewsWithIds.put(CareRecordResources.ViewIds.firstEntryNote, 16);
        sViewsWithIds.put(CareRecordResources.ViewIds.secondEntryHint, 17);
        sViewsWithIds.put(CareRecordResources.ViewIds.secondEntryLabel, 18);
        sViewsWithIds.put(CareRecordResources.ViewIds.secondEntryRow, 19);
        sViewsWithIds.put(CareRecordResources.ViewIds.secondEntryInput, 20);
        sViewsWithIds.put(CareRecordResources.ViewIds.thirdEntryLabel, 21);
        sViewsWithIds.put(CareRecordResources.ViewIds.thirdEntryInput, 22);
        sViewsWithIds.put(CareRecordResources.ViewIds.footerLabel, 23);
        sViewsWithIds.put(CareRecordResources.ViewIds.footerNote, 24);
    }
    // views
    private final LinearLayout rootLayout;
    private final EmisTextView nameText;
    private final EmisTextView requiredText;
    private final EmisTextView birthText;
    private final EmisTextView ageText;
    private final EmisTextView statusText2;
    // listeners
    private final android.view.View.OnClickListener dateClickListener;
    private final android.view.View.OnClickListener timeClickListener;

    public CarePlanItemBinding(@androidx.annotation.NonNull DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // mapBindings walks the root's view tree and fills 25 slots, placing the id-based views at
        // the indexes given in sViewsWithIds; the private constructor then casts each slot to its
        // expected view type.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }
    private CarePlanItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order in this call must match the superclass constructor's parameter order; a
        // mismatch either fails on a cast or binds the wrong view to a field.
        super(bindingComponent, root,
                (com.beltalia.emismobile.framework.view.EmisEditText) bindings[22],
                (android.widget.LinearLayout) bindings[14],
                (com.beltalia.emismobile.framework.view.EmisEditText) bindings[15],
                (android.widget.LinearLayout) bindings[19],
                (com.beltalia.emismobile.framework.view.EmisEditText) bindings[20],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[11],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[10],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[7],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[2],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[9],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[23],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[8],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[16],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[21],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[13],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[12],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[18],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[17],
                (com.beltalia.emismobile.framework.view.EmisTextView) bindings[24]
        );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clearing the tag after capture leaves no binding tag on the view; the same is done for
        // each view this binding updates, and setRootTag then stores this binding on the root
        // view.
        this.rootLayout.setTag(null);
        this.nameText = (com.beltalia.emismobile.framework.view.EmisTextView) bindings[1];
        this.nameText.setTag(null);
        this.requiredText = (com.beltalia.emismobile.framework.view.EmisTextView) bindings[3];
        this.requiredText.setTag(null);
        this.birthText = (com.beltalia.emismobile.framework.view.EmisTextView) bindings[4];
        this.birthText.setTag(null);
        this.ageText = (com.beltalia.emismobile.framework.view.EmisTextView) bindings[5];
        this.ageText.setTag(null);
        this.statusText2 = (com.beltalia.emismobile.framework.view.EmisTextView) bindings[6];
        this.statusText2.setTag(null);
        this.dateText.setTag(null);
        this.statusText.setTag(null);
        this.ownerText.setTag(null);
        this.goalText.setTag(null);
        setRootTag(root);
        // listeners
        this.dateClickListener = new PositionClickListener(this, 2);
        this.timeClickListener = new PositionClickListener(this, 1);
        // Raises the one-time bit so the first executeBindings pass fills the static labels and
        // attaches both listeners.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Assignment, not OR: it replaces the initial -1 and any pending bits with only
                // the one-time bit; 0x4 still satisfies the 0x6 mask, so the view-model texts are
                // refreshed in the same pass.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a binding pass is still owed, including the initial -1 before
            // invalidateAll runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setCarePlan(@androidx.annotation.Nullable CarePlanBase CarePlan) {
        // Only stores the reference: no dirty bit is raised, no rebind is requested, and
        // executeBindings never reads carePlan.
        this.carePlan = CarePlan;
    }

    @Override
    public final void setViewModel(@androidx.annotation.Nullable EndCarePlanDialog ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // OR-ing keeps a pending one-time bit, so a view model set before the first pass does
            // not cancel the static label setup.
            mDirtyFlags |= 0x2L;
        }
        // Tells observers of this binding that the property keyed by SECOND_CODE changed, before a
        // rebind is scheduled.
        notifyPropertyChanged(CareRecordConstants.SECOND_CODE);
        super.requestRebind();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the flags under one lock means a setter that runs during this pass
        // raises fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        EndCarePlanDialog viewModel = this.viewModel;
        java.lang.String viewModelCarePlanTypeName = null;
        java.lang.String viewModelTitle = null;

        // Example: after setViewModel alone dirtyFlags is 0x2, so 0x2 & 0x6 passes here, while 0x2
        // & 0x4 is zero and the static labels below are skipped.
        if ((dirtyFlags & 0x6L) != 0) {



                // With a null view model both strings stay null and the two TextViews below are
                // set to null.
                if (viewModel != null) {
                    // read (viewModel.carePlanType) + (" name")
                    viewModelCarePlanTypeName = Intrinsics.stringPlus(viewModel.carePlanType, " name");
                    // read viewModel.title, empty when missing
                    viewModelTitle = viewModel.title;
                    if (viewModelTitle == null) {
                        viewModelTitle = "";
                    }
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // nameText receives carePlanType followed by " name", so a type of Review gives
            // "Review name".
            TextViewBindingAdapter.setText(this.nameText, viewModelCarePlanTypeName);
            TextViewBindingAdapter.setText(this.statusText, viewModelTitle);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Each label is read from resources, passed through String.format with no arguments
            // and then through AppUtils.markRequired; this block runs only when the one-time bit
            // is set.
            TextViewBindingAdapter.setText(this.requiredText, com.beltalia.emismobile.framework.util.AppUtils.markRequired(java.lang.String.format(this.requiredText.getResources().getString(CareRecordResources.Strings.requiredLabel))));
            TextViewBindingAdapter.setText(this.birthText, com.beltalia.emismobile.framework.util.AppUtils.markRequired(java.lang.String.format(this.birthText.getResources().getString(CareRecordResources.Strings.birthLabel))));
            TextViewBindingAdapter.setText(this.ageText, com.beltalia.emismobile.framework.util.AppUtils.markRequired(java.lang.String.format(this.ageText.getResources().getString(CareRecordResources.Strings.ageLabel))));
            TextViewBindingAdapter.setText(this.statusText2, com.beltalia.emismobile.framework.util.AppUtils.markRequired(java.lang.String.format(this.statusText2.getResources().getString(CareRecordResources.Strings.statusLabel))));
            TextViewBindingAdapter.setText(this.dateText, com.beltalia.emismobile.framework.util.AppUtils.markRequired(java.lang.String.format(this.dateText.getResources().getString(CareRecordResources.Strings.dateLabel))));
                // Listeners are attached here rather than in the constructor, so clicks on these
                // rows do nothing until the first binding pass has run.
                this.ownerText.setOnClickListener(dateClickListener);
                this.goalText.setOnClickListener(timeClickListener);
                // goalText shows the date at binding time as day, abbreviated month and four-digit
                // year; later view-model changes do not refresh it.
                TextViewBindingAdapter.setText(this.goalText, com.beltalia.emismobile.framework.util.DateTimeUtils.formatCurrentDate("dd-MMM-yyyy"));
        }
    }
    // callback impls
    @Override
    public final void onPositionClicked(int callbackArg_0) {
        // The field is read at click time, so a click after setViewModel(null) does nothing.
        EndCarePlanDialog viewModel = this.viewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {




            // Positions other than 1 and 2 fall through without any action.
            switch(callbackArg_0) {
                case 1: {
                    // open the date picker, preset to the plan's created date when it can be parsed
                    java.lang.String requiredDate = viewModel.createdDate;
                    // Starts at the current time and keeps it when createdDate does not parse with
                    // the pattern below, so the picker still receives a calendar.
                    Calendar requiredDateCalendar = Calendar.getInstance();
                    Date parsedDate = DateTimeUtils.parseDate(requiredDate, "yyyy-MM-dd'T'HH:mm:ss");
                    if (parsedDate != null) {
                        requiredDateCalendar.setTime(parsedDate);
                    }
                    Calendar now = Calendar.getInstance();
                    Calendar calendar = viewModel.calendar;
                    // Passes the view model's calendar, the created-date calendar and the current
                    // time, then shows the picker in the dialog's child fragment manager under the
                    // tag DatePicker.
                    DatePickerFragment.Companion.newInstance(calendar, requiredDateCalendar,
                            now).show(viewModel.getChildFragmentManager(), "DatePicker");
                    break;
                }
                case 2: {

                    // Position 2, wired to ownerText, closes the dialog.
                    viewModel.dismiss();
                    break;
                }
            }
        }
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // Returning false means no observable field change here ever triggers a rebind.
        return false;
    }

}
