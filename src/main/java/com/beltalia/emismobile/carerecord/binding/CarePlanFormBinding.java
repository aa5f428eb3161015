/*
 * Binds a care plan form layout. A static table assigns each view id a fixed slot in a 79-entry
 * array, and the constructor passes those slots to the parent binding. One Boolean flag then
 * drives the text colour of two labels. setBoundFlag stores the flag, sets dirty bit 1, notifies
 * listeners and requests a rebind, while invalidateAll sets bit 2 instead. executeBindings takes
 * and clears the dirty bits, and when bit 1 or bit 2 was set it works out both label colours from
 * the flag and applies them. After construction, each read and write of the dirty bits happens
 * inside synchronized(this).
 */
package com.beltalia.emismobile.carerecord.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.CareRecordConstants;
import com.beltalia.emismobile.carerecord.CareRecordResources.ColorResources;
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;
import com.beltalia.emismobile.templates.customview.EmisWebView;

/**
 * Passes every view reference up to CareRecordBinding and adds only the root layout, the dirty
 * bits and the colour logic.
 */
public final class CarePlanFormBinding extends CareRecordBinding  {

            /**
             * There are no included layouts, so mapBindings gets null here and finds views only
             * through the id table and view tags.
             */
            private static final ViewDataBinding.IncludedLayouts sIncludes = null;
            /**
             * Maps a view id to its slot in the bindings array: the entries below fill slots 3 to
             * 78, and slot 0 holds the root.
             */
            private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    private final RelativeLayout rootLayout;
    /**
     * Bit 1 means the flag changed and bit 2 means a full invalidate. Starting at -1 sets every
     * bit, so hasPendingBindings reports true even before the constructor's invalidateAll narrows
     * the value to 2.
     */
    private long mDirtyFlags = -1L;

    static {
        // Each slot number must stay in step with the bindings[n] casts in the private
        // constructor. If an id moves here but its cast does not, the parent receives the wrong
        // view or the cast throws ClassCastException.
        sViewsWithIds.put(ViewIds.headerText, 3);
        sViewsWithIds.put(ViewIds.contentLayout, 4);
        sViewsWithIds.put(ViewIds.entryLayout, 5);
        sViewsWithIds.put(ViewIds.entryLabel, 6);
        sViewsWithIds.put(ViewIds.entryInput, 7);
        sViewsWithIds.put(ViewIds.entryHintText, 8);
        sViewsWithIds.put(ViewIds.detailLayout, 9);
        sViewsWithIds.put(ViewIds.detailTitleText, 10);
        sViewsWithIds.put(ViewIds.detailSubtitleText, 11);
        sViewsWithIds.put(ViewIds.detailDivider, 12);
        sViewsWithIds.put(ViewIds.detailText, 13);
        sViewsWithIds.put(ViewIds.secondEntryLayout, 14);
        sViewsWithIds.put(ViewIds.secondEntryInput, 15);
        sViewsWithIds.put(ViewIds.topRowLayout, 16);
        sViewsWithIds.put(ViewIds.topRowLabel, 17);
        sViewsWithIds.put(ViewIds.topRowValue, 18);
        sViewsWithIds.put(ViewIds.middleRowLayout, 19);
        sViewsWithIds.put(ViewIds.middleRowLabel, 20);
        sViewsWithIds.put(ViewIds.middleRowExtraText, 21);
        sViewsWithIds.put(ViewIds.middleRowValue, 22);
        sViewsWithIds.put(ViewIds.bottomRowLayout, 23);
        sViewsWithIds.put(ViewIds.bottomRowLabel, 24);
        sViewsWithIds.put(ViewIds.bottomRowValue, 25);
        sViewsWithIds.put(ViewIds.firstRangeLayout, 26);
        sViewsWithIds.put(ViewIds.firstRangeStartLayout, 27);
        sViewsWithIds.put(ViewIds.firstRangeStartLabel, 28);
        sViewsWithIds.put(ViewIds.firstRangeStartValue, 29);
        sViewsWithIds.put(ViewIds.firstRangeDivider, 30);
        sViewsWithIds.put(ViewIds.firstRangeStartNote, 31);
        sViewsWithIds.put(ViewIds.firstRangeEndLayout, 32);
        sViewsWithIds.put(ViewIds.firstRangeEndValue, 33);
        sViewsWithIds.put(ViewIds.secondRangeLayout, 34);
        sViewsWithIds.put(ViewIds.secondRangeStartLayout, 35);
        sViewsWithIds.put(ViewIds.secondRangeStartLabel, 36);
        sViewsWithIds.put(ViewIds.secondRangeStartValue, 37);
        sViewsWithIds.put(ViewIds.secondRangeStartDivider, 38);
        sViewsWithIds.put(ViewIds.secondRangeStartNote, 39);
        sViewsWithIds.put(ViewIds.secondRangeEndLayout, 40);
        sViewsWithIds.put(ViewIds.secondRangeEndLabel, 41);
        sViewsWithIds.put(ViewIds.secondRangeEndValue, 42);
        sViewsWithIds.put(ViewIds.secondRangeEndDivider, 43);
        sViewsWithIds.put(ViewIds.secondRangeEndNote, 44);
        sViewsWithIds.put(ViewIds.choiceLayout, 45);
        sViewsWithIds.put(ViewIds.choiceLabel, 46);
        sViewsWithIds.put(ViewIds.choiceRadioGroup, 47);
        sViewsWithIds.put(ViewIds.choiceFirstRadioButton, 48);
        sViewsWithIds.put(ViewIds.choiceSecondRadioButton, 49);
        sViewsWithIds.put(ViewIds.optionLayout, 50);
        sViewsWithIds.put(ViewIds.optionLabel, 51);
        sViewsWithIds.put(ViewIds.optionRadioGroup, 52);
        sViewsWithIds.put(ViewIds.optionFirstRadioButton, 53);
        sViewsWithIds.put(ViewIds.optionSecondRadioButton, 54);
        sViewsWithIds.put(ViewIds.commentLayout, 55);
        sViewsWithIds.put(ViewIds.commentInput, 56);
        sViewsWithIds.put(ViewIds.noteLabel, 57);
        sViewsWithIds.put(ViewIds.noteLayout, 58);
        sViewsWithIds.put(ViewIds.firstPairLayout, 59);
        sViewsWithIds.put(ViewIds.firstPairLabel, 60);
        sViewsWithIds.put(ViewIds.firstPairValue, 61);
        sViewsWithIds.put(ViewIds.secondPairLayout, 62);
        sViewsWithIds.put(ViewIds.secondPairLabel, 63);
        sViewsWithIds.put(ViewIds.secondPairValue, 64);
        sViewsWithIds.put(ViewIds.inputSectionLayout, 65);
        sViewsWithIds.put(ViewIds.inputRowLayout, 66);
        sViewsWithIds.put(ViewIds.inputRowLabel, 67);
        sViewsWithIds.put(ViewIds.inputRowField, 68);
        sViewsWithIds.put(ViewIds.summaryLayout, 69);
        sViewsWithIds.put(ViewIds.summaryLabel, 70);
        sViewsWithIds.put(ViewIds.summaryValue, 71);
        sViewsWithIds.put(ViewIds.footerLayout, 72);
        sViewsWithIds.put(ViewIds.footerLabel, 73);
        sViewsWithIds.put(ViewIds.footerValue, 74);
        sViewsWithIds.put(ViewIds.footerNote, 75);
        sViewsWithIds.put(ViewIds.disclaimerText, 76);
        sViewsWithIds.put(ViewIds.disclaimerLayout, 77);
        // Slot 78 is the highest used, which is why the public constructor asks mapBindings for 79
        // entries.
        sViewsWithIds.put(ViewIds.contentWebView, 78);
    }

    public CarePlanFormBinding(DataBindingComponent bindingComponent, View root) {
        // Finds every view under the root once and hands the filled array to the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 79, sIncludes, sViewsWithIds));
    }
    private CarePlanFormBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent receives views in the order of its own parameter list, not in slot order.
        // Each position in this call must therefore match the parent's signature rather than the
        // table above.
        super(bindingComponent, root, (RadioButton) bindings[49], (RadioButton) bindings[48], (EmisTextView) bindings[70], (EmisTextView) bindings[71], (LinearLayout) bindings[45], (EmisTextView) bindings[46], (RadioGroup) bindings[47], (LinearLayout) bindings[9], (View) bindings[12], (EmisTextView) bindings[13], (LinearLayout) bindings[55], (EmisMobileTextInputEditText) bindings[56], (LinearLayout) bindings[69], (LinearLayout) bindings[32], (EmisTextView) bindings[33], (LinearLayout) bindings[27], (View) bindings[30], (EmisTextView) bindings[31], (EmisTextView) bindings[28], (LinearLayout) bindings[26], (EmisTextView) bindings[29], (LinearLayout) bindings[23], (LinearLayout) bindings[19], (LinearLayout) bindings[16], (LinearLayout) bindings[66], (EmisTextView) bindings[67], (EmisMobileTextInputEditText) bindings[68], (LinearLayout) bindings[58], (EmisTextView) bindings[57], (LinearLayout) bindings[50], (EmisTextView) bindings[51], (RadioGroup) bindings[52], (LinearLayout) bindings[72], (LinearLayout) bindings[14], (EmisMobileTextInputEditText) bindings[15], (LinearLayout) bindings[77], (EmisTextView) bindings[76], (LinearLayout) bindings[35], (View) bindings[38], (EmisTextView) bindings[39], (EmisTextView) bindings[36], (LinearLayout) bindings[34], (EmisTextView) bindings[37], (LinearLayout) bindings[40], (View) bindings[43], (EmisTextView) bindings[44], (EmisTextView) bindings[41], (EmisTextView) bindings[42], (LinearLayout) bindings[5], (EmisTextView) bindings[8], (EmisTextView) bindings[6], (EmisMobileTextInputEditText) bindings[7], (EmisTextView) bindings[24], (EmisTextView) bindings[25], (EmisTextView) bindings[20], (EmisTextView) bindings[22], (EmisTextView) bindings[17], (EmisTextView) bindings[18], (LinearLayout) bindings[65], (EmisTextView) bindings[1], (EmisTextView) bindings[2], (EmisTextView) bindings[21], (EmisTextView) bindings[75], (RadioButton) bindings[54], (RadioButton) bindings[53], (EmisTextView) bindings[73], (EmisTextView) bindings[74], (LinearLayout) bindings[4], (EmisTextView) bindings[3], (LinearLayout) bindings[62], (EmisTextView) bindings[63], (EmisTextView) bindings[64], (LinearLayout) bindings[59], (EmisTextView) bindings[60], (EmisTextView) bindings[61], (EmisWebView) bindings[78], (EmisTextView) bindings[10], (EmisTextView) bindings[11]);
        this.rootLayout = (RelativeLayout) bindings[0];
        // Tags are cleared on the root and on the two labels that executeBindings colours.
        this.rootLayout.setTag(null);
        this.twentyEighthLabel.setTag(null);
        this.twentyNinthLabel.setTag(null);
        // Links the root view back to this binding.
        setRootTag(root);
        // Sets bit 2 and schedules the first pass, so the labels get a colour even if setBoundFlag
        // is never called. In that case the flag is null and unboxes to false.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so a pending bit 1 is replaced. executeBindings treats
            // either bit the same way, so the result does not change.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true from construction until the first executeBindings clears the bits, and
            // again after each setter or invalidate call.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setBoundFlag(Boolean BoundFlag) {
        // The flag is stored before the bit is set, so the pass this call triggers reads the new
        // value.
        this.boundFlag = BoundFlag;
        synchronized(this) {
            mDirtyFlags |= 1L;
        }
        // Listeners are told under the FIRST_CODE id before the rebind is scheduled.
        notifyPropertyChanged(CareRecordConstants.FIRST_CODE);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The bits are read and cleared together under the lock. A setBoundFlag that lands
            // after this point sets a fresh bit and causes another pass, so the change is not
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The flag is read once, so both colours come from the same value within one pass.
        Boolean BoundFlag = this.boundFlag;

        int firstColor = 0;
        int secondColor = 0;

        // Mask 3 covers bit 1 (flag changed) and bit 2 (invalidate), so either one causes the
        // colours to be worked out again.
        if ((dirtyFlags & 3L) != 0) {
            // A null flag unboxes to false, which selects the unselected colour for both labels.
            boolean intermediateDate = ViewDataBinding.safeUnbox(BoundFlag);

            if ((dirtyFlags & 3L) != 0) {
                if (intermediateDate) {
                    dirtyFlags |= 8L;
                }
                else {
                    dirtyFlags |= 4L;
                }

                if (intermediateDate) {
                    dirtyFlags |= 32L;
                }
                else {
                    dirtyFlags |= 16L;
                }
            }

            // Both labels switch to their highlight colour while the flag is set
            firstColor = getColorFromResource(twentyEighthLabel, intermediateDate ? ColorResources.firstLabelSelected : ColorResources.labelUnselected);

            // For example, TRUE gives firstLabelSelected above and secondLabelSelected here, while
            // FALSE or null gives labelUnselected to both labels.
            secondColor = getColorFromResource(twentyNinthLabel, intermediateDate ? ColorResources.secondLabelSelected : ColorResources.labelUnselected);
        }

        // This uses the same mask, so colours are applied only when they were worked out. Without
        // the check, both locals would still be 0, which would set the text to a fully transparent
        // colour.
        if ((dirtyFlags & 3L) != 0) {
            this.twentyEighthLabel.setTextColor(firstColor);
            this.twentyNinthLabel.setTextColor(secondColor);
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId) {
        // Returns false for every id, so no field change reported here asks for a rebind; only
        // setBoundFlag and invalidateAll do.
        return false;
    }
}
