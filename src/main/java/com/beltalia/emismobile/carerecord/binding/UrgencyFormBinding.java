/*
 * Gathers the views of a referral form into one binding and labels the five urgency radio buttons
 * with UrgencyEnum display texts. The public constructor has the data-binding runtime walk the
 * view tree into a 138-slot array. The private constructor casts those slots into the superclass
 * fields, clears the tags on the root and the radio buttons, and marks the binding dirty. A later
 * executeBindings pass reads and clears the dirty bits under the object's lock and, when bit 0x2
 * is set, writes the five labels. No observable variables are tracked, so apart from the field's
 * starting value only invalidateAll sets bits.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds;
import com.beltalia.emismobile.entities.enums.UrgencyEnum;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * The superclass holds the view fields that the private constructor fills; this class adds only
 * the root layout reference, the dirty flags and the pass that sets the radio labels.
 */
public final class UrgencyFormBinding extends FragmentInboundReferralBinding {

    /**
     * Null tells mapBindings that the layout has no included sub-layouts, so every view is
     * resolved from this class's own tags and ids.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Filled once at class load by the static block and shared by every instance; mapBindings puts
     * each view whose id is listed into the array slot given as its value.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Root RelativeLayout taken from slot 0 of the mapped array.
     */
    private final RelativeLayout mboundView0;
    /**
     * Bit set of pending rebinds, always read and written inside synchronized(this). It starts at
     * -1 (all bits), but the constructor's invalidateAll replaces it with 0x2 before any bind pass
     * can read it.
     */
    private long mDirtyFlags = -1L;

    // Maps view ids to their indices in the bound view array.
    static {
        // Slots 0 to 5 get no id entry here: slot 0 is cast to the root RelativeLayout and slots 1
        // to 5 to radio buttons. The values run from 6 to 137 with each used once, and the highest
        // must stay below the array size of 138 passed in the public constructor.
        sViewsWithIds.put(ViewIds.transport_label, 6);
        sViewsWithIds.put(ViewIds.Be, 7);
        sViewsWithIds.put(ViewIds.Bk, 8);
        sViewsWithIds.put(ViewIds.referral_target_label, 9);
        sViewsWithIds.put(ViewIds.Bj, 10);
        sViewsWithIds.put(ViewIds.referral_reason_divider, 11);
        sViewsWithIds.put(ViewIds.referral_mode_label, 12);
        sViewsWithIds.put(ViewIds.CR, 13);
        sViewsWithIds.put(ViewIds.referral_received_date_time_label, 14);
        sViewsWithIds.put(ViewIds.linked_problem_free_text_title, 15);
        sViewsWithIds.put(ViewIds.referral_target_divider, 16);
        sViewsWithIds.put(ViewIds.add_offline_linked_problem, 17);
        sViewsWithIds.put(ViewIds.referral_received_time, 18);
        sViewsWithIds.put(ViewIds.care_pathway_selection, 19);
        sViewsWithIds.put(ViewIds.care_pathway_error, 20);
        sViewsWithIds.put(ViewIds.assigned_service_divider, 21);
        sViewsWithIds.put(ViewIds.assigned_service_selection, 22);
        sViewsWithIds.put(ViewIds.linked_problem_free_text_online_content_container, 23);
        sViewsWithIds.put(ViewIds.linked_problem_free_text_container, 24);
        sViewsWithIds.put(ViewIds.assigned_service, 25);
        sViewsWithIds.put(ViewIds.episode_management_header, 26);
        sViewsWithIds.put(ViewIds.referral_made_date_value, 27);
        sViewsWithIds.put(ViewIds.offline_linked_problems_container, 28);
        sViewsWithIds.put(ViewIds.referral_made_date_error, 29);
        sViewsWithIds.put(ViewIds.referral_made_date_time_value, 30);
        sViewsWithIds.put(ViewIds.Bc, 31);
        sViewsWithIds.put(ViewIds.referral_reasons, 32);
        sViewsWithIds.put(ViewIds.referral_purpose_error, 33);
        sViewsWithIds.put(ViewIds.service_type_label, 34);
        sViewsWithIds.put(ViewIds.service_type, 35);
        sViewsWithIds.put(ViewIds.service_type_selection, 36);
        sViewsWithIds.put(ViewIds.referral_mode_error, 37);
        sViewsWithIds.put(ViewIds.referral_target, 38);
        sViewsWithIds.put(ViewIds.online_linked_problem_container, 39);
        sViewsWithIds.put(ViewIds.linked_problems, 40);
        sViewsWithIds.put(ViewIds.referral_received_date_value, 41);
        sViewsWithIds.put(ViewIds.Ax, 42);
        sViewsWithIds.put(ViewIds.referral_reason_selection, 43);
        sViewsWithIds.put(ViewIds.clinical_term, 44);
        sViewsWithIds.put(ViewIds.referral_received_date_time_value, 45);
        sViewsWithIds.put(ViewIds.nhs_private_label, 46);
        sViewsWithIds.put(ViewIds.JP, 47);
        sViewsWithIds.put(ViewIds.JO, 48);
        sViewsWithIds.put(ViewIds.urgency_radio_group, 49);
        sViewsWithIds.put(ViewIds.JN, 50);
        sViewsWithIds.put(ViewIds.save_referral, 51);
        sViewsWithIds.put(ViewIds.episode_title_error, 52);
        sViewsWithIds.put(ViewIds.referral_time_label, 53);
        sViewsWithIds.put(ViewIds.clinical_term_divider, 54);
        sViewsWithIds.put(ViewIds.referral_urgency_label, 55);
        sViewsWithIds.put(ViewIds.AO, 56);
        sViewsWithIds.put(ViewIds.transport_spinner, 57);
        sViewsWithIds.put(ViewIds.care_pathway_label, 58);
        sViewsWithIds.put(ViewIds.referral_target_selection, 59);
        sViewsWithIds.put(ViewIds.referral_purpose_spinner, 60);
        sViewsWithIds.put(ViewIds.referral_target_error, 61);
        sViewsWithIds.put(ViewIds.AQ, 62);
        sViewsWithIds.put(ViewIds.assigned_service_label, 63);
        sViewsWithIds.put(ViewIds.referral_date_label, 64);
        sViewsWithIds.put(ViewIds.referral_made_date_divider, 65);
        sViewsWithIds.put(ViewIds.service_type_error, 66);
        sViewsWithIds.put(ViewIds.referral_comment_input_layout, 67);
        sViewsWithIds.put(ViewIds.referral_comment_input, 68);
        sViewsWithIds.put(ViewIds.zT, 69);
        sViewsWithIds.put(ViewIds.JL, 70);
        sViewsWithIds.put(ViewIds.JM, 71);
        sViewsWithIds.put(ViewIds.JK, 72);
        sViewsWithIds.put(ViewIds.episode_title_label, 73);
        sViewsWithIds.put(ViewIds.nhs_private_radio_group, 74);
        sViewsWithIds.put(ViewIds.nhs_radio, 75);
        sViewsWithIds.put(ViewIds.private_radio, 76);
        sViewsWithIds.put(ViewIds.referral_date_value, 77);
        sViewsWithIds.put(ViewIds.ubrn_error, 78);
        sViewsWithIds.put(ViewIds.rtt_measurement_spinner, 79);
        sViewsWithIds.put(ViewIds.Bn, 80);
        sViewsWithIds.put(ViewIds.vf, 81);
        sViewsWithIds.put(ViewIds.Hh, 82);
        sViewsWithIds.put(ViewIds.earliest_clinically_appropriate_date, 83);
        sViewsWithIds.put(ViewIds.AJ, 84);
        sViewsWithIds.put(ViewIds.referral_date_time_value, 85);
        sViewsWithIds.put(ViewIds.uL, 86);
        sViewsWithIds.put(ViewIds.preference_value, 87);
        sViewsWithIds.put(ViewIds.uK, 88);
        sViewsWithIds.put(ViewIds.ubrn_value, 89);
        sViewsWithIds.put(ViewIds.linked_problems_offline_input_container, 90);
        sViewsWithIds.put(ViewIds.referral_reason_error, 91);
        sViewsWithIds.put(ViewIds.episode_management_container, 92);
        sViewsWithIds.put(ViewIds.BQ, 93);
        sViewsWithIds.put(ViewIds.BR, 94);
        sViewsWithIds.put(ViewIds.referral_mode_spinner, 95);
        sViewsWithIds.put(ViewIds.time_of_day_child_container, 96);
        sViewsWithIds.put(ViewIds.clinical_term_label, 97);
        sViewsWithIds.put(ViewIds.nhs_private_error, 98);
        sViewsWithIds.put(ViewIds.referral_received_date, 99);
        sViewsWithIds.put(ViewIds.clinical_term_selection, 100);
        sViewsWithIds.put(ViewIds.referral_received_date_label, 101);
        sViewsWithIds.put(ViewIds.care_pathway_divider, 102);
        sViewsWithIds.put(ViewIds.clinical_term_error, 103);
        sViewsWithIds.put(ViewIds.referral_received_time_layout, 104);
        sViewsWithIds.put(ViewIds.from_time, 105);
        sViewsWithIds.put(ViewIds.to_time, 106);
        sViewsWithIds.put(ViewIds.episode_title_divider, 107);
        sViewsWithIds.put(ViewIds.referral_made_date_time_label, 108);
        sViewsWithIds.put(ViewIds.referral_received_date_layout, 109);
        sViewsWithIds.put(ViewIds.time_of_day_start_time_error, 110);
        sViewsWithIds.put(ViewIds.referral_made_date_label, 111);
        sViewsWithIds.put(ViewIds.assigned_service_error, 112);
        sViewsWithIds.put(ViewIds.eK, 113);
        sViewsWithIds.put(ViewIds.initial_rtt_period_code, 114);
        sViewsWithIds.put(ViewIds.urgency_error, 115);
        sViewsWithIds.put(ViewIds.zf, 116);
        sViewsWithIds.put(ViewIds.referral_made_date, 117);
        sViewsWithIds.put(ViewIds.referral_time_type_spinner, 118);
        sViewsWithIds.put(ViewIds.care_pathway, 119);
        sViewsWithIds.put(ViewIds.episode_title, 120);
        sViewsWithIds.put(ViewIds.linked_problems_error, 121);
        sViewsWithIds.put(ViewIds.ts, 122);
        sViewsWithIds.put(ViewIds.from_time_divider, 123);
        sViewsWithIds.put(ViewIds.initial_rtt_period_code_selection, 124);
        sViewsWithIds.put(ViewIds.referral_made_time, 125);
        sViewsWithIds.put(ViewIds.linked_problems_input_info, 126);
        sViewsWithIds.put(ViewIds.tA, 127);
        sViewsWithIds.put(ViewIds.referral_location_spinner, 128);
        sViewsWithIds.put(ViewIds.episode_title_selection, 129);
        sViewsWithIds.put(ViewIds.Mh, 130);
        sViewsWithIds.put(ViewIds.weekly_checkbox_mon, 131);
        sViewsWithIds.put(ViewIds.weekly_checkbox_tue, 132);
        sViewsWithIds.put(ViewIds.weekly_checkbox_wed, 133);
        sViewsWithIds.put(ViewIds.weekly_checkbox_thu, 134);
        sViewsWithIds.put(ViewIds.weekly_checkbox_fri, 135);
        sViewsWithIds.put(ViewIds.weekly_checkbox_sat, 136);
        sViewsWithIds.put(ViewIds.weekly_checkbox_sun, 137);
    }

    public UrgencyFormBinding(androidx.databinding.DataBindingComponent androidDataBindingComponent, View view) {
        // The count 138 sizes the array that mapBindings fills, so it must be at least one more
        // than the largest slot index in sViewsWithIds, which is 137.
        this(androidDataBindingComponent, view, ViewDataBinding.mapBindings(androidDataBindingComponent, view, 138, sIncludes, sViewsWithIds));
    }

    private UrgencyFormBinding(androidx.databinding.DataBindingComponent androidDataBindingComponent, View view, Object[] data) {
        // Each cast fixes which array slot feeds which superclass parameter, so the argument order
        // must follow the superclass constructor's parameter list exactly. A slot holding a view
        // of another type fails its cast with ClassCastException while the binding is built,
        // whereas a null slot passes through as null. For example, slot 112 is passed first as a
        // text view and slot 113 second as a LinearLayout.
        super(androidDataBindingComponent, view, (EmisTextView) data[112], (LinearLayout) data[113], (LinearLayout) data[18],
                (View) data[21], (EmisTextView) data[22], (EmisTextView) data[19], (EmisTextView) data[20],
                (EmisTextView) data[101], (LinearLayout) data[99], (View) data[102], (EmisTextView) data[103],
                (EmisTextView) data[100], (LinearLayout) data[51], (View) data[54], (EmisTextView) data[55],
                (EmisTextView) data[52], (EmisTextView) data[53], (RadioButton) data[4], (EmisTextView) data[129],
                (LinearLayout) data[109], (EmisTextView) data[110], (EmisTextView) data[111], (LinearLayout) data[104],
                (View) data[107], (EmisTextView) data[108], (EmisTextView) data[105], (EmisTextView) data[106],
                (View) data[123], (EmisTextView) data[124], (EmisEditText) data[122], (EmisTextView) data[121],
                (AppCompatSpinner) data[128],
                (LinearLayout) data[119], (LinearLayout) data[120], (LinearLayout) data[117], (LinearLayout) data[125],
                (AppCompatSpinner) data[118], (EmisEditText) data[127],
                (EmisTextView) data[126], (LinearLayout) data[96], (EmisTextView) data[97], (EmisTextView) data[98],
                (EmisTextView) data[87], (EmisTextView) data[85],
                (LinearLayout) data[88], (EmisTextView) data[86], (LinearLayout) data[90], (LinearLayout) data[81],
                (LinearLayout) data[83], (EmisTextView) data[77], (EmisTextView) data[73], (RadioGroup) data[74],
                (RadioButton) data[75],
                (LinearLayout) data[114], (EmisEditText) data[116], (RadioButton) data[76], (com.beltalia.emismobile.templates.customview.EmisTextView) data[69],
                (EmisTextInputLayout) data[67],
                (EmisMobileTextInputEditText) data[68], (LinearLayout) data[25], (EmisTextView) data[26],
                (LinearLayout) data[28], (EmisTextView) data[29], (LinearLayout) data[24], (EmisTextView) data[30],
                (EmisTextView) data[27], (LinearLayout) data[23], (LinearLayout) data[92], (EmisTextView) data[91],
                (LinearLayout) data[39], (View) data[42],
                (EmisTextView) data[43], (EmisTextView) data[40], (LinearLayout) data[44], (EmisTextView) data[45],
                (EmisTextView) data[46], (EmisTextView) data[41], (LinearLayout) data[38], (EmisTextView) data[61],
                (EmisTextView) data[59],
                (AppCompatSpinner) data[60], (LinearLayout) data[84], (EmisTextView) data[58], (EmisTextView) data[56],
                (AppCompatSpinner) data[57], (LinearLayout) data[62], (View) data[65], (EmisTextView) data[66],
                (EmisTextView) data[63], (EmisTextView) data[64], (LinearLayout) data[32], (EmisTextView) data[33],
                (LinearLayout) data[35], (EmisTextView) data[36], (EmisTextView) data[37], (EmisTextView) data[34],
                (LinearLayout) data[31], (LinearLayout) data[7], (View) data[11], (EmisTextView) data[12], (EmisTextView) data[6], (EmisTextView) data[9], (EmisTextView) data[10],
                (LinearLayout) data[8], (EmisTextView) data[80], (RadioButton) data[1],
                (LinearLayout) data[93], (EmisTextView) data[94], (AppCompatSpinner) data[95],
                (LinearLayout) data[13], (View) data[16], (EmisTextView) data[17], (EmisTextView) data[14], (EmisTextView) data[15], (RadioButton) data[2], (EmisTextView) data[78],
                (AppCompatSpinner) data[79], (EmisTextView) data[89], (EmisTextView) data[115],
                (EmisTextView) data[82], (RadioButton) data[5],
                (com.beltalia.emismobile.templates.customview.EmisTextView) data[72],
                (EmisTextInputLayout) data[70],
                (EmisMobileTextInputEditText) data[71], (EmisTextView) data[50], (EmisTextView) data[48], (LinearLayout) data[47], (RadioGroup) data[49], (RadioButton) data[3], (AppCompatCheckBox) data[135]
                , (AppCompatCheckBox) data[131], (AppCompatCheckBox) data[136], (AppCompatCheckBox) data[137], (AppCompatCheckBox) data[134], (AppCompatCheckBox) data[132], (AppCompatCheckBox) data[133]
                , (EmisTextInputLayout) data[130]);

        // The root and the five radio buttons were located through binding tags; these calls clear
        // those tags once the views have been found.
        datedRadio.setTag(null);
        mboundView0 = (RelativeLayout) data[0];
        mboundView0.setTag(null);
        routineRadio.setTag(null);
        soonRadio.setTag(null);
        twoweekwaitRadio.setTag(null);
        urgentRadio.setTag(null);

        // Links this binding to the root view so the runtime can later find the binding from that
        // view.
        setRootTag(view);
        // Sets the dirty bit and schedules the first bind pass, so the radio labels get filled
        // without the caller having to ask.
        invalidateAll();

    }

    @Override
    public final void invalidateAll() {
        // Assigning rather than OR-ing is enough because 0x2 is the only bit the bind pass tests;
        // the labels depend on no variables.
        synchronized (this) {
            // 0x2 marks the urgency option texts as needing a rebind
            mDirtyFlags = 0x2L;
        }
        // Called outside the lock. requestRebind schedules executeBindings for later, so the
        // labels change on that pass, not during this call.
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero value counts as pending, including the starting -1. Once executeBindings
            // has taken the flags, this returns false until invalidateAll runs again.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags in one locked step means an invalidateAll that lands
        // during the pass sets the bit again and leads to another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These stay null when bit 0x2 is clear. In that case the second check below also skips
        // the setText calls, so a null text is never written.
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxAggregateModeUrgentGetDisplayText = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxAggregateModeSuperGetDisplayText = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxAggregateModeSoonGetDisplayText = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxAggregateModeRoutineGetDisplayText = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxAggregateModeYesGetDisplayText = null;

        // Right after construction the flags are 0x2, so 0x2 & 0x2 is nonzero and all five texts
        // are fetched. A second executeBindings with nothing invalidated sees 0 and does nothing.
        if ((dirtyFlags & 0x2L) != 0) {

            // The enum value each view receives does not follow the view names:
            // soonRadio gets SOON, routineRadio gets ROUTINE, urgentRadio
            // gets URGENT, twoweekwaitRadio gets TWOWEEKWAIT and datedRadio gets DATED.
            // Each local variable is named after the view it feeds, not after the enum value it
            // holds.
            androidxDatabindingViewDataBindingSafeUnboxAggregateModeUrgentGetDisplayText = UrgencyEnum.SOON.getDisplayText();
            // The word inside each local's name matches neither the constant it holds nor the view
            // it feeds. The local ending in SoonGetDisplayText holds URGENT and feeds urgentRadio,
            // and the one ending in YesGetDisplayText holds DATED and feeds datedRadio; pair
            // locals with views by following these assignments.
            androidxDatabindingViewDataBindingSafeUnboxAggregateModeSuperGetDisplayText = UrgencyEnum.ROUTINE.getDisplayText();
            androidxDatabindingViewDataBindingSafeUnboxAggregateModeSoonGetDisplayText = UrgencyEnum.URGENT.getDisplayText();
            androidxDatabindingViewDataBindingSafeUnboxAggregateModeRoutineGetDisplayText = UrgencyEnum.TWOWEEKWAIT.getDisplayText();
            androidxDatabindingViewDataBindingSafeUnboxAggregateModeYesGetDisplayText = UrgencyEnum.DATED.getDisplayText();
        }
        // Same test as above, kept separate so that every display text is read before any view is
        // changed.
        if ((dirtyFlags & 0x2L) != 0) {

            // The library's TextViewBindingAdapter.setText is used instead of calling the view
            // directly; it leaves the view untouched when the new text equals the current one.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.datedRadio, androidxDatabindingViewDataBindingSafeUnboxAggregateModeYesGetDisplayText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.routineRadio, androidxDatabindingViewDataBindingSafeUnboxAggregateModeSuperGetDisplayText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.soonRadio, androidxDatabindingViewDataBindingSafeUnboxAggregateModeUrgentGetDisplayText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.twoweekwaitRadio, androidxDatabindingViewDataBindingSafeUnboxAggregateModeRoutineGetDisplayText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.urgentRadio, androidxDatabindingViewDataBindingSafeUnboxAggregateModeSoonGetDisplayText);
        }
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // No observable object is bound, so no field change can affect the labels; returning false
        // tells the runtime that no rebind is needed for any field id.
        return false;
    }
}
