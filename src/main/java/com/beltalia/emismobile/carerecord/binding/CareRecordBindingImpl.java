/*
 * Binds R.layout.care_record and keeps the text colour of two labels in step with a single
 * Boolean. Construction resolves 79 views into an array through a static id-to-slot table, hands
 * them to the base constructor, then marks the binding dirty and requests a rebind. setBoundFlag
 * and invalidateAll record their changes as bits in mDirtyFlags under the instance lock.
 * executeBindings later takes and clears those bits in one locked step and, when either bit is
 * set, picks active or inactive colours from the flag and applies them.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.BR;
import com.beltalia.emismobile.carerecord.R;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;
import com.beltalia.emismobile.templates.customview.EmisWebView;

/**
 * Care Record - binding.
 */

public final class CareRecordBindingImpl extends CareRecordBinding {

    /**
     * With no included layouts, mapBindings has no nested bindings to create.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot in the bindings array. Slots 0, 1 and 2 are absent because the
     * root and the two recoloured labels are found by their data binding tags instead.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots run from 3 to 78 with no gaps or repeats, and together with 0 to 2 they fill the
        // 79 entries passed to mapBindings. A new id needs a fresh slot and a larger count there.
        sViewsWithIds.put(R.id.thirty_fifth_label, 3);
        sViewsWithIds.put(R.id.thirty_fourth_container, 4);
        sViewsWithIds.put(R.id.twentieth_container, 5);
        sViewsWithIds.put(R.id.twentieth_label, 6);
        sViewsWithIds.put(R.id.fourth_input, 7);
        sViewsWithIds.put(R.id.nineteenth_label, 8);
        sViewsWithIds.put(R.id.second_container, 9);
        sViewsWithIds.put(R.id.forty_second_label, 10);
        sViewsWithIds.put(R.id.forty_third_label, 11);
        sViewsWithIds.put(R.id.first_divider, 12);
        sViewsWithIds.put(R.id.fourth_label, 13);
        sViewsWithIds.put(R.id.fifteenth_container, 14);
        sViewsWithIds.put(R.id.third_input, 15);
        sViewsWithIds.put(R.id.tenth_container, 16);
        sViewsWithIds.put(R.id.twenty_fifth_label, 17);
        sViewsWithIds.put(R.id.twenty_sixth_label, 18);
        sViewsWithIds.put(R.id.ninth_container, 19);
        sViewsWithIds.put(R.id.twenty_third_label, 20);
        sViewsWithIds.put(R.id.thirtieth_label, 21);
        sViewsWithIds.put(R.id.twenty_fourth_label, 22);
        sViewsWithIds.put(R.id.eighth_container, 23);
        sViewsWithIds.put(R.id.twenty_first_label, 24);
        sViewsWithIds.put(R.id.twenty_second_label, 25);
        sViewsWithIds.put(R.id.seventh_container, 26);
        sViewsWithIds.put(R.id.sixth_container, 27);
        sViewsWithIds.put(R.id.seventh_label, 28);
        sViewsWithIds.put(R.id.eighth_label, 29);
        sViewsWithIds.put(R.id.second_divider, 30);
        sViewsWithIds.put(R.id.sixth_label, 31);
        sViewsWithIds.put(R.id.fifth_container, 32);
        sViewsWithIds.put(R.id.fifth_label, 33);
        sViewsWithIds.put(R.id.eighteenth_container, 34);
        sViewsWithIds.put(R.id.seventeenth_container, 35);
        sViewsWithIds.put(R.id.fourteenth_label, 36);
        sViewsWithIds.put(R.id.fifteenth_label, 37);
        sViewsWithIds.put(R.id.third_divider, 38);
        sViewsWithIds.put(R.id.thirteenth_label, 39);
        sViewsWithIds.put(R.id.nineteenth_container, 40);
        sViewsWithIds.put(R.id.seventeenth_label, 41);
        sViewsWithIds.put(R.id.eighteenth_label, 42);
        sViewsWithIds.put(R.id.fourth_divider, 43);
        sViewsWithIds.put(R.id.sixteenth_label, 44);
        sViewsWithIds.put(R.id.first_container, 45);
        sViewsWithIds.put(R.id.third_label, 46);
        // Slots 47 to 49 are the first radio group and its two buttons; slots 52 to 54 are the
        // second group and its buttons.
        sViewsWithIds.put(R.id.radio_group, 47);
        sViewsWithIds.put(R.id.second_radio_button, 48);
        sViewsWithIds.put(R.id.first_radio_button, 49);
        sViewsWithIds.put(R.id.thirteenth_container, 50);
        sViewsWithIds.put(R.id.eleventh_label, 51);
        sViewsWithIds.put(R.id.second_radio_group, 52);
        sViewsWithIds.put(R.id.fourth_radio_button, 53);
        sViewsWithIds.put(R.id.third_radio_button, 54);
        sViewsWithIds.put(R.id.third_container, 55);
        sViewsWithIds.put(R.id.first_input, 56);
        sViewsWithIds.put(R.id.tenth_label, 57);
        sViewsWithIds.put(R.id.twelfth_container, 58);
        sViewsWithIds.put(R.id.thirty_ninth_container, 59);
        sViewsWithIds.put(R.id.fortieth_label, 60);
        sViewsWithIds.put(R.id.forty_first_label, 61);
        sViewsWithIds.put(R.id.thirty_sixth_container, 62);
        sViewsWithIds.put(R.id.thirty_seventh_label, 63);
        sViewsWithIds.put(R.id.thirty_eighth_label, 64);
        sViewsWithIds.put(R.id.twenty_seventh_container, 65);
        sViewsWithIds.put(R.id.eleventh_container, 66);
        sViewsWithIds.put(R.id.ninth_label, 67);
        sViewsWithIds.put(R.id.second_input, 68);
        sViewsWithIds.put(R.id.fourth_container, 69);
        sViewsWithIds.put(R.id.first_label, 70);
        sViewsWithIds.put(R.id.second_label, 71);
        sViewsWithIds.put(R.id.fourteenth_container, 72);
        sViewsWithIds.put(R.id.thirty_second_label, 73);
        sViewsWithIds.put(R.id.thirty_third_label, 74);
        sViewsWithIds.put(R.id.thirty_first_label, 75);
        sViewsWithIds.put(R.id.twelfth_label, 76);
        sViewsWithIds.put(R.id.sixteenth_container, 77);
        sViewsWithIds.put(R.id.web_view, 78);
    }

    public CareRecordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree once and fills an array of 79. Each view goes in the
        // slot given by its id here or by its tag, and a view that is not found leaves its slot
        // null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 79, sIncludes, sViewsWithIds));
    }

    /**
     * It is split from the public constructor so the bindings array is computed once and then read
     * many times inside the super call, which has to come first.
     */
    private CareRecordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each index must equal the slot mapped for that field's ID. For example, choiceSecondRadioButton
        // is R.id.first_radio_button, which is slot 49, and webView is slot 78.
        super(bindingComponent, root, (RadioButton) bindings[49], (RadioButton) bindings[48], (EmisTextView) bindings[70],
                (EmisTextView) bindings[71], (LinearLayout) bindings[45], (EmisTextView) bindings[46],
                (RadioGroup) bindings[47],
                (LinearLayout) bindings[9],
                (View) bindings[12],
                (EmisTextView) bindings[13],
                (LinearLayout) bindings[55],
                (EmisMobileTextInputEditText) bindings[56],
                (LinearLayout) bindings[69],
                (LinearLayout) bindings[32], (EmisTextView) bindings[33], (LinearLayout) bindings[27],
                (View) bindings[30],
                (EmisTextView) bindings[31],
                (EmisTextView) bindings[28],
                (LinearLayout) bindings[26],
                (EmisTextView) bindings[29], (LinearLayout) bindings[23], (LinearLayout) bindings[19],
                (LinearLayout) bindings[16],
                (LinearLayout) bindings[66],
                (EmisTextView) bindings[67],
                (EmisMobileTextInputEditText) bindings[68],
                (LinearLayout) bindings[58],
                (EmisTextView) bindings[57], (LinearLayout) bindings[50], (EmisTextView) bindings[51],
                (RadioGroup) bindings[52], (LinearLayout) bindings[72], (LinearLayout) bindings[14],
                (EmisMobileTextInputEditText) bindings[15], (LinearLayout) bindings[77],
                (EmisTextView) bindings[76],
                (LinearLayout) bindings[35],
                (View) bindings[38], (EmisTextView) bindings[39], (EmisTextView) bindings[36],
                (LinearLayout) bindings[34],
                (EmisTextView) bindings[37],
                (LinearLayout) bindings[40],
                (View) bindings[43], (EmisTextView) bindings[44], (EmisTextView) bindings[41],
                (EmisTextView) bindings[42], (LinearLayout) bindings[5], (EmisTextView) bindings[8],
                (EmisTextView) bindings[6],
                (EmisMobileTextInputEditText) bindings[7], (EmisTextView) bindings[24], (EmisTextView) bindings[25],
                (EmisTextView) bindings[20], (EmisTextView) bindings[22], (EmisTextView) bindings[17],
                (EmisTextView) bindings[18], (LinearLayout) bindings[65], (EmisTextView) bindings[1],
                (EmisTextView) bindings[2],
                (EmisTextView) bindings[21], (EmisTextView) bindings[75], (RadioButton) bindings[54],
                (RadioButton) bindings[53],
                (EmisTextView) bindings[73],
                (EmisTextView) bindings[74], (LinearLayout) bindings[4],
                (EmisTextView) bindings[3], (LinearLayout) bindings[62],
                (EmisTextView) bindings[63], (EmisTextView) bindings[64],
                (LinearLayout) bindings[59], (EmisTextView) bindings[60], (EmisTextView) bindings[61],
                (EmisWebView) bindings[78],
                (EmisTextView) bindings[10], (EmisTextView) bindings[11]);
        // Slot 0 is the root. It is cast to RelativeLayout, so the layout's root view must be one
        // or this line throws.
        this.rootView = (RelativeLayout) bindings[0];
        // The binding tags are only needed by mapBindings, which has already run. They are cleared
        // here, which leaves these three views with no tag.
        this.rootView.setTag(null);
        this.twentyEighthLabel.setTag(null);
        this.twentyNinthLabel.setTag(null);

        // This runs last, after every field is assigned, because invalidateAll() schedules a pass that writes
        // to twentyEighthLabel and twentyNinthLabel.
        setRootTag(root);
        // This replaces the -1 from the mDirtyFlags initializer with 0x2. The first pass therefore
        // recolours both labels even if setBoundFlag is never called; with boundFlag still null,
        // that pass uses false.
        invalidateAll();
    }

    /**
     * The lock guards only the flag write. requestRebind schedules a pass rather than running
     * executeBindings() here.
     */
    @Override
    public final void invalidateAll() {
        // Assigns rather than ORs, so a pending 0x1 bit is replaced by 0x2. Both bits fall inside
        // the 0x3 mask in executeBindings(), so either one recolours the labels.
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        // It is called outside the lock, so the rebind request never holds this instance's
        // monitor.
        requestRebind();
    }

    /**
     * It returns true from construction until the first executeBindings() pass, because the
     * constructor leaves 0x2 set. It is also true between a setBoundFlag call and the pass that
     * follows.
     */
    @Override
    public final boolean hasPendingBindings() {
        // The read is done under the same lock as the writers, so a bit set on another thread is
        // seen here.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setBoundFlag(Boolean boundFlag) {
        // The value is stored before the bit is set and the lock released, so a pass that picks up
        // bit 0x1 reads this value rather than an older one.
        this.boundFlag = boundFlag;
        synchronized (this) {
            // This ORs rather than assigns, so a pending 0x2 survives. There is no equality check,
            // so setting the same value twice still forces a recolour.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers registered on this instance that the property with the generated
        // BR.boundFlag id changed.
        notifyPropertyChanged(BR.boundFlag);
        super.requestRebind();
    }

    /**
     * It recolours only: no text, visibility or listeners are bound, so every other view keeps
     * what the layout or callers gave it.
     */
    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // The snapshot and the reset happen in one locked step. A setBoundFlag arriving during
        // this pass therefore sets a fresh bit and causes another pass, rather than being cleared
        // unseen.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reading the value once into a local means both labels are coloured from the same value,
        // even if setBoundFlag runs during the pass.
        Boolean boundFlag = this.boundFlag;
        // Both colours stay 0 when neither bit is set; they are then never applied, because the
        // setTextColor block below uses the same mask.
        int twentyEighthLabelColor = 0;
        int twentyNinthLabelColor = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            // safeUnbox turns null into false, so an unset flag gives the inactive colour.
            boolean value = ViewDataBinding.safeUnbox(boundFlag);
            if ((dirtyFlags & 0x3L) != 0) {
                if (value) {
                    dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x4L;
                    dirtyFlags |= 0x10L;
                }
            }

            // Resolve the colour resources against each label's context
            twentyEighthLabelColor = getColorFromResource(this.twentyEighthLabel,
                    value
                            ? R.color.text_active_primary
                            : R.color.text_inactive);
            // Example: a true flag gives text_active_primary above and text_active_secondary here,
            // while false or null gives text_inactive to both labels.
            twentyNinthLabelColor = getColorFromResource(this.twentyNinthLabel,
                    value
                            ? R.color.text_active_secondary
                            : R.color.text_inactive);
        }
        // This is the same 0x3 test as above, so colours are applied only in a pass that has just
        // computed them.
        if ((dirtyFlags & 0x3L) != 0) {
            this.twentyEighthLabel.setTextColor(twentyEighthLabelColor);
            this.twentyNinthLabel.setTextColor(twentyNinthLabelColor);
        }
    }

    /**
     * The base constructor registers no observable fields, so there is never a field change to
     * handle here.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    // Bit 0x1: bound flag changed, bit 0x2: full rebind requested
    private long mDirtyFlags = -1L;
    /**
     * The root taken from slot 0; it is kept here to clear its tag, because CareRecordBinding has
     * no field for it.
     */
    private final RelativeLayout rootView;
}
