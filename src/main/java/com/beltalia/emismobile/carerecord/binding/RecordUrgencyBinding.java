/*
 * Binds an inflated layout in which five radio buttons carry the display text of five UrgencyEnum
 * values. The public constructor gathers the views into a 138-slot array, and the private one
 * casts each slot into the fields the superclass declares. A single long of dirty bits, guarded by
 * synchronizing on this instance, is shared by invalidateAll, hasPendingBindings and
 * executeBindings. invalidateAll sets bit 0x2 and requests a rebind; executeBindings reads and
 * clears the bits under the lock, then writes the labels outside it. No observable data is
 * tracked, so after construction the labels are rewritten only when the whole binding is
 * invalidated.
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.entities.enums.UrgencyEnum;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Concrete binding for the layout: the superclass holds the typed view fields, and this class
 * fills them and sets the label text on the five radio buttons.
 */
public final class RecordUrgencyBinding extends FragmentInboundReferralBinding {

    /**
     * Null because the layout has no included sub-layouts, so mapBindings has no nested bindings
     * to create or place in the array.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps each view's resource id to its slot in the array that mapBindings fills; slots 0 to 5
     * have no entry here and are handled in the constructor instead.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    // view ids mapped to their binding slots
    static {
        // Slot numbers run from 6 through 137, one per id with no gaps or repeats. The highest
        // slot, 137, is why the constructor asks for an array of 138 entries.
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText6, 6);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout7, 7);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout8, 8);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText9, 9);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText10, 10);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView11, 11);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText12, 12);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout13, 13);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText14, 14);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText15, 15);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView16, 16);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText17, 17);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout18, 18);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText19, 19);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText20, 20);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView21, 21);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText22, 22);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout23, 23);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout24, 24);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout25, 25);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText26, 26);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText27, 27);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout28, 28);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText29, 29);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText30, 30);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout31, 31);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout32, 32);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText33, 33);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText34, 34);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout35, 35);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText36, 36);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText37, 37);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout38, 38);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout39, 39);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText40, 40);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText41, 41);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView42, 42);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout43, 43);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText44, 44);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText45, 45);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText46, 46);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout47, 47);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText48, 48);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyRadioGroup49, 49);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText50, 50);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout51, 51);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText52, 52);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText53, 53);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView54, 54);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText55, 55);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText56, 56);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencySpinner57, 57);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText58, 58);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText59, 59);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencySpinner60, 60);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText61, 61);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout62, 62);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText63, 63);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText64, 64);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView65, 65);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText66, 66);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyInputLayout67, 67);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyInputEditText68, 68);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText69, 69);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyInputLayout70, 70);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyInputEditText71, 71);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText72, 72);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText73, 73);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyRadioGroup74, 74);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyRadioButton75, 75);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyRadioButton76, 76);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText77, 77);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText78, 78);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencySpinner79, 79);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText80, 80);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout81, 81);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText82, 82);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout83, 83);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout84, 84);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText85, 85);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText86, 86);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText87, 87);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout88, 88);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText89, 89);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout90, 90);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText91, 91);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout92, 92);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout93, 93);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText94, 94);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencySpinner95, 95);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout96, 96);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText97, 97);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText98, 98);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout99, 99);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText100, 100);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText101, 101);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView102, 102);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText103, 103);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout104, 104);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText105, 105);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText106, 106);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView107, 107);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText108, 108);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout109, 109);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText110, 110);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText111, 111);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText112, 112);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout113, 113);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout114, 114);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText115, 115);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyEditText116, 116);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout117, 117);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencySpinner118, 118);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout119, 119);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout120, 120);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText121, 121);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyEditText122, 122);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyLayout123, 123);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText124, 124);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyEditText125, 125);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyView126, 126);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText127, 127);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencySpinner128, 128);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyText129, 129);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyInputLayout130, 130);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox131, 131);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox132, 132);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox133, 133);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox134, 134);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox135, 135);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox136, 136);
        viewsWithIds.put(CareRecordResources.ViewIds.urgencyCheckBox137, 137);
    }
    /**
     * Top-level RelativeLayout taken from slot 0 of the bindings array; its tag is cleared in the
     * constructor.
     */
    private final RelativeLayout root;
    /**
     * Pending-work bits. Starting at -1, with every bit set, means any check made before the
     * constructor's invalidateAll sees pending work; invalidateAll then narrows the value to 0x2.
     */
    private long dirtyFlags = -1;

    /**
     * Used when the layout is inflated. It gathers the views first so the private constructor can
     * pass them all to the superclass in one call.
     */
    public RecordUrgencyBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the view tree under root and returns 138 entries, indexes 0 to 137,
        // placing each view at the slot that viewsWithIds gives its id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 138, includes, viewsWithIds));
    }

    /**
     * Passes the slots to the superclass in the exact order of that constructor's parameters. If a
     * slot holds a view of a different type than its cast, construction fails with a
     * ClassCastException, so changes to the layout must keep the slot types and this argument
     * order in step.
     */
    private RecordUrgencyBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 1 to 5 are each cast to RadioButton, and slot 0 is left out of this call because
        // it is the root handled below; every other slot comes from the id map.
        super(bindingComponent, root, (EmisTextView) bindings[112], (LinearLayout) bindings[113], (LinearLayout) bindings[18], (View) bindings[21],
                (EmisTextView) bindings[22], (EmisTextView) bindings[19], (EmisTextView) bindings[20], (EmisTextView) bindings[101],
                (LinearLayout) bindings[99], (View) bindings[102], (EmisTextView) bindings[103], (EmisTextView) bindings[100],
                (LinearLayout) bindings[51], (View) bindings[54], (EmisTextView) bindings[55], (EmisTextView) bindings[52],
                (EmisTextView) bindings[53], (RadioButton) bindings[4], (EmisTextView) bindings[129], (LinearLayout) bindings[109],
                (EmisTextView) bindings[110], (EmisTextView) bindings[111], (LinearLayout) bindings[104], (View) bindings[107],
                (EmisTextView) bindings[108], (EmisTextView) bindings[105], (EmisTextView) bindings[106], (View) bindings[126],
                (EmisTextView) bindings[127], (EmisEditText) bindings[122], (EmisTextView) bindings[121], (AppCompatSpinner) bindings[128],
                (LinearLayout) bindings[119], (LinearLayout) bindings[120], (LinearLayout) bindings[117], (LinearLayout) bindings[123],
                (AppCompatSpinner) bindings[118], (EmisEditText) bindings[125], (EmisTextView) bindings[124], (LinearLayout) bindings[96],
                (EmisTextView) bindings[97], (EmisTextView) bindings[98], (EmisTextView) bindings[87], (EmisTextView) bindings[85],
                (LinearLayout) bindings[88], (EmisTextView) bindings[86], (LinearLayout) bindings[90], (LinearLayout) bindings[81],
                (LinearLayout) bindings[83], (EmisTextView) bindings[77], (EmisTextView) bindings[73], (RadioGroup) bindings[74],
                (RadioButton) bindings[75], (LinearLayout) bindings[114], (EmisEditText) bindings[116], (RadioButton) bindings[76],
                (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[69], (EmisTextInputLayout) bindings[67],
                (EmisMobileTextInputEditText) bindings[68], (LinearLayout) bindings[25], (EmisTextView) bindings[26],
                (LinearLayout) bindings[28], (EmisTextView) bindings[29], (LinearLayout) bindings[24], (EmisTextView) bindings[30],
                (EmisTextView) bindings[27], (LinearLayout) bindings[23], (LinearLayout) bindings[92], (EmisTextView) bindings[91],
                (LinearLayout) bindings[39], (View) bindings[42], (EmisTextView) bindings[46], (EmisTextView) bindings[40],
                (LinearLayout) bindings[43], (EmisTextView) bindings[44], (EmisTextView) bindings[45], (EmisTextView) bindings[41],
                (LinearLayout) bindings[38], (EmisTextView) bindings[61], (EmisTextView) bindings[59], (AppCompatSpinner) bindings[60],
                (LinearLayout) bindings[84], (EmisTextView) bindings[58], (EmisTextView) bindings[56], (AppCompatSpinner) bindings[57],
                (LinearLayout) bindings[62], (View) bindings[65], (EmisTextView) bindings[66], (EmisTextView) bindings[63],
                (EmisTextView) bindings[64], (LinearLayout) bindings[32], (EmisTextView) bindings[33], (LinearLayout) bindings[35],
                (EmisTextView) bindings[36], (EmisTextView) bindings[37], (EmisTextView) bindings[34], (LinearLayout) bindings[31],
                (LinearLayout) bindings[7], (View) bindings[11], (EmisTextView) bindings[12], (EmisTextView) bindings[6], (EmisTextView) bindings[9],
                (EmisTextView) bindings[10], (LinearLayout) bindings[8], (EmisTextView) bindings[80], (RadioButton) bindings[1],
                (LinearLayout) bindings[93], (EmisTextView) bindings[94], (AppCompatSpinner) bindings[95], (LinearLayout) bindings[13],
                (View) bindings[16], (EmisTextView) bindings[17], (EmisTextView) bindings[14], (EmisTextView) bindings[15], (RadioButton) bindings[2],
                (EmisTextView) bindings[78], (AppCompatSpinner) bindings[79], (EmisTextView) bindings[89], (EmisTextView) bindings[115],
                (EmisTextView) bindings[82], (RadioButton) bindings[5],
                (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[72], (EmisTextInputLayout) bindings[70],
                (EmisMobileTextInputEditText) bindings[71], (EmisTextView) bindings[50], (EmisTextView) bindings[48],
                (LinearLayout) bindings[47], (RadioGroup) bindings[49], (RadioButton) bindings[3], (AppCompatCheckBox) bindings[135],
                (AppCompatCheckBox) bindings[131], (AppCompatCheckBox) bindings[136], (AppCompatCheckBox) bindings[137],
                (AppCompatCheckBox) bindings[134], (AppCompatCheckBox) bindings[132], (AppCompatCheckBox) bindings[133],
                (EmisTextInputLayout) bindings[130]);
        // Slots 0 to 5 have no id in viewsWithIds, so they are the views mapBindings locates by
        // tag. Once they are captured, their tags are reset to null, which is why exactly the root
        // and these five radio buttons are cleared here.
        this.datedRadio.setTag(null);
        // The cast assumes the layout's top-level element is a RelativeLayout; any other root type
        // fails here.
        this.root = (RelativeLayout) bindings[0];
        this.root.setTag(null);
        this.routineRadio.setTag(null);
        this.soonRadio.setTag(null);
        this.twoweekwaitRadio.setTag(null);
        this.urgentRadio.setTag(null);
        // Stores this binding on the inflated root view so the binding can later be recovered from
        // that view.
        setRootTag(root);
        // Runs after every field is assigned, so the first rebind sees a fully built object. It
        // replaces the initial -1 with 0x2, so the first pass writes the labels.
        invalidateAll();
    }

    /**
     * Copies and clears the dirty bits inside the lock, then works only from the local copy. An
     * invalidateAll that arrives during the update therefore sets fresh bits for the next pass
     * instead of being lost by a later reset.
     */
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // These stay null unless bit 0x2 is set, and they are passed on only inside a check of
        // that same bit, so setText never receives these nulls from this method.
        String value0 = null;
        String value1 = null;
        String value2 = null;
        String value3 = null;
        String value4 = null;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Bit 0x2 is the bit invalidateAll sets, and also part of the initial -1. For example,
        // right after construction the flags are 0x2, so 0x2 & 0x2 is nonzero and all five display
        // texts are read.
        if ((dirtyFlags & 0x2L) != 0) {
            value0 = UrgencyEnum.SOON.getDisplayText();
            value1 = UrgencyEnum.TWOWEEKWAIT.getDisplayText();
            value2 = UrgencyEnum.DATED.getDisplayText();
            value3 = UrgencyEnum.ROUTINE.getDisplayText();
            value4 = UrgencyEnum.URGENT.getDisplayText();
        }
        // Checks the same bit again before applying, so the labels are written only in the pass
        // that loaded them.
        if ((dirtyFlags & 0x2L) != 0) {
            // Pairs each option with its enum value. For example, value2 comes from DATED and goes
            // to datedRadio. Reordering the value variables without updating these lines would
            // put labels on the wrong options.
            TextViewBindingAdapter.setText(this.datedRadio, value2);
            TextViewBindingAdapter.setText(this.routineRadio, value3);
            TextViewBindingAdapter.setText(this.soonRadio, value0);
            TextViewBindingAdapter.setText(this.twoweekwaitRadio, value1);
            TextViewBindingAdapter.setText(this.urgentRadio, value4);
        }
    }

    /**
     * Always false because this binding registers no observable fields, so no field change marks a
     * bit dirty or triggers a rebind.
     */
    @Override
    public boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs the bit. Any other pending bits are dropped, but 0x2 is the
            // only bit executeBindings tests, so no work it performs is lost.
            dirtyFlags = 0x2L;
        }
        // Asks the binding framework to schedule a binding pass, which runs executeBindings while
        // bits are pending.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, including the initial -1. After executeBindings
            // clears the bits, this returns false until the next invalidateAll.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
