/*
 * Binds the views of an image-editing layout to a DrawingStateViewModel and to two nullable
 * Boolean properties, turning each Boolean into an active or inactive color resource, a foreground
 * tint, or a VISIBLE/GONE visibility. Setters and LiveData callbacks never touch views; they only
 * OR a bit into mDirtyFlags under the object lock and request a rebind. executeBindings later
 * snapshots and clears those bits, recomputes only the values whose mask meets the snapshot,
 * renews the LiveData registrations it reads, and then applies each value under that same mask. It
 * also ORs bits from 22 upward into its local copy to record which branch a value took. The
 * constructor must finish mapping the views before invalidateAll schedules the first full pass.
 */
package com.beltalia.emismobile.templates.binding;

import android.content.res.ColorStateList;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.beltalia.emismobile.templates.BR;
import com.beltalia.emismobile.templates.ResourceIds;
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel;

/**
 * The views written here, together with viewModel, cropVisible and toolbarVisible, are fields
 * inherited from EditImageFragmentBinding; this class adds the dirty-bit bookkeeping and the code
 * that turns those bits into view updates.
 */
public final class TemplateBindingImpl extends EditImageFragmentBinding  {

    /**
     * The layout has no included layouts, so mapBindings receives null here and fills slots only
     * from the layout and from sViewsWithIds.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 27 to 53 of the bindings array, so mapBindings can place the views
     * found by id; the remaining slots, 0 to 26, are filled by mapBindings from the layout itself,
     * with slot 0 being the root.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ResourceIds.ViewIds.container27, 27);
        sViewsWithIds.put(ResourceIds.ViewIds.label28, 28);
        sViewsWithIds.put(ResourceIds.ViewIds.label29, 29);
        sViewsWithIds.put(ResourceIds.ViewIds.view30, 30);
        sViewsWithIds.put(ResourceIds.ViewIds.label31, 31);
        sViewsWithIds.put(ResourceIds.ViewIds.label32, 32);
        sViewsWithIds.put(ResourceIds.ViewIds.image33, 33);
        sViewsWithIds.put(ResourceIds.ViewIds.label34, 34);
        sViewsWithIds.put(ResourceIds.ViewIds.view35, 35);
        sViewsWithIds.put(ResourceIds.ViewIds.layout36, 36);
        sViewsWithIds.put(ResourceIds.ViewIds.view37, 37);
        sViewsWithIds.put(ResourceIds.ViewIds.layout38, 38);
        sViewsWithIds.put(ResourceIds.ViewIds.layout39, 39);
        sViewsWithIds.put(ResourceIds.ViewIds.layout40, 40);
        sViewsWithIds.put(ResourceIds.ViewIds.layout41, 41);
        sViewsWithIds.put(ResourceIds.ViewIds.view42, 42);
        sViewsWithIds.put(ResourceIds.ViewIds.view43, 43);
        sViewsWithIds.put(ResourceIds.ViewIds.image44, 44);
        sViewsWithIds.put(ResourceIds.ViewIds.image45, 45);
        sViewsWithIds.put(ResourceIds.ViewIds.image46, 46);
        sViewsWithIds.put(ResourceIds.ViewIds.image47, 47);
        sViewsWithIds.put(ResourceIds.ViewIds.image48, 48);
        sViewsWithIds.put(ResourceIds.ViewIds.view49, 49);
        sViewsWithIds.put(ResourceIds.ViewIds.layout50, 50);
        sViewsWithIds.put(ResourceIds.ViewIds.spinner51, 51);
        sViewsWithIds.put(ResourceIds.ViewIds.spinner52, 52);
        sViewsWithIds.put(ResourceIds.ViewIds.view53, 53);
    }
    /**
     * The root ConstraintLayout, taken from slot 0 of the bindings array rather than passed to the
     * superclass.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout rootView;

    /**
     * Maps the layout under root into an array of 54 slots, indices 0 to 53, which must cover the
     * largest index in sViewsWithIds and every index the private constructor reads; a smaller
     * count would make those reads go out of bounds.
     */
    public TemplateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 54, sIncludes, sViewsWithIds));
    }
    /**
     * Casts each slot to the view type expected at that position and passes them to the superclass
     * in its parameter order; that order, not the slot index, decides which inherited field gets
     * which view, so moving an argument reassigns a view, and a slot holding a view of another
     * type throws ClassCastException here.
     */
    private TemplateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[27]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[47]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[24]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[46]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[23]
            , (android.widget.LinearLayout) bindings[36]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[9]
            , (android.view.View) bindings[49]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[8]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[33]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[39]
            , (android.widget.LinearLayout) bindings[41]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[52]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[51]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[45]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (android.view.View) bindings[43]
            , (android.widget.LinearLayout) bindings[2]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.LinearLayout) bindings[40]
            , (android.view.View) bindings[37]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[44]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[21]
            , (android.view.View) bindings[42]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[50]
            , (android.view.View) bindings[53]
            , (android.widget.LinearLayout) bindings[3]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[10]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[34]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[28]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[29]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[7]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[32]
            , (com.beltalia.emismobile.templates.customview.EmisTextView) bindings[31]
            , (android.view.View) bindings[30]
            , (android.view.View) bindings[35]
            , (com.beltalia.emismobile.framework.view.EmisImageView) bindings[48]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[25]
            );
        // Clears the tag each bound view carried in the layout, so that tag is free once the views
        // have been mapped into fields.
        this.imageContainer.setTag(null);
        this.bottomBar.setTag(null);
        this.undoButton.setTag(null);
        this.panelLayout.setTag(null);
        this.brushPanel.setTag(null);
        this.textPanel.setTag(null);
        this.footer.setTag(null);
        this.rotatePanel.setTag(null);
        this.rotateButton.setTag(null);
        this.flipPanel.setTag(null);
        this.cropPanel.setTag(null);
        this.lineWidthPanel.setTag(null);
        this.shapePanel.setTag(null);
        this.fillPanel.setTag(null);
        this.strokePanel.setTag(null);
        this.opacityPanel.setTag(null);
        this.arrowPanel.setTag(null);
        this.textSizePanel.setTag(null);
        this.fontPanel.setTag(null);
        this.alignPanel.setTag(null);
        // Slot 0 is the layout root; it is kept in this class's own field and its tag is cleared
        // like those of the other bound views.
        this.rootView = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootView.setTag(null);
        this.actionBar.setTag(null);
        this.leftPanel.setTag(null);
        this.bottomPanel.setTag(null);
        this.titleLabel.setTag(null);
        this.hintLabel.setTag(null);
        this.overlayLayout.setTag(null);
        // Links the root view to this binding before the first pass is scheduled.
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings pass writes every bound view, not
        // only those a setter touched.
        invalidateAll();
    }

    /**
     * Sets only bit 21; the masks that guard the view-model, cropVisible and toolbarVisible
     * branches all contain 0x200000, so this one bit makes each of them run. Plain assignment
     * instead of OR is enough because any older bit is covered by that full pass, and pending
     * flags are cleared the same way.
     */
    @Override
    public final void invalidateAll() {
        // Flags are read and written only inside synchronized(this), so a change raised while
        // executeBindings takes its snapshot lands either in that snapshot or in the next one.
        synchronized(this) {
                mDirtyFlags = 0x200000L;
                mPendingFlags = 0L;
        }
        requestRebind();
    }

    /**
     * Reports true while any dirty or pending bit is set, for example after a setter has run but
     * before executeBindings has consumed its bit; both fields are read under the same lock that
     * writes them.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            if (mPendingFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the view model and sets bit 18. Every view-model mask in executeBindings contains
     * 0x40000, so replacing the view model re-reads the LiveData fields and renews their observer
     * registrations against the new instance; with a null view model each read yields null, which
     * safeUnbox turns into false.
     */
    @Override
    public final void setViewModel(com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x40000L;
        }
        // Notifies listeners of this binding that the viewModel property changed, then schedules a
        // pass.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    /**
     * Sets bit 19, which only the 0x280000 mask tests, so a change here recolors just the rotate
     * button tint and the hint label; a null value unboxes to false and selects the inactive
     * foreground.
     */
    @Override
    public final void setCropVisible(Boolean CropVisible) {
        this.cropVisible = CropVisible;
        synchronized(this) {
            mDirtyFlags |= 0x80000L;
        }
        notifyPropertyChanged(BR.cropVisible);
        super.requestRebind();
    }
    /**
     * Sets bit 20, tested only by the 0x300000 mask, which drives the title label color and the
     * undo button tint; a null value behaves like false.
     */
    @Override
    public final void setToolbarVisible(Boolean ToolbarVisible) {
        this.toolbarVisible = ToolbarVisible;
        synchronized(this) {
            mDirtyFlags |= 0x100000L;
        }
        notifyPropertyChanged(BR.toolbarVisible);
        super.requestRebind();
    }

    /**
     * Routes a change from the LiveData registered under localFieldId, the slot number given to
     * updateLiveDataRegistration in executeBindings, to that slot's handler. Each handler sets bit
     * 1 << localFieldId; a slot outside 0 to 17 returns false and schedules nothing.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeField0(fieldId);
            case 1 :
                return onChangeField1(fieldId);
            case 2 :
                return onChangeField2(fieldId);
            case 3 :
                return onChangeField3(fieldId);
            case 4 :
                return onChangeField4(fieldId);
            case 5 :
                return onChangeField5(fieldId);
            case 6 :
                return onChangeField6(fieldId);
            case 7 :
                return onChangeField7(fieldId);
            case 8 :
                return onChangeField8(fieldId);
            case 9 :
                return onChangeField9(fieldId);
            case 10 :
                return onChangeField10(fieldId);
            case 11 :
                return onChangeField11(fieldId);
            case 12 :
                return onChangeField12(fieldId);
            case 13 :
                return onChangeField13(fieldId);
            case 14 :
                return onChangeField14(fieldId);
            case 15 :
                return onChangeField15(fieldId);
            case 16 :
                return onChangeField16(fieldId);
            case 17 :
                return onChangeField17(fieldId);
        }
        return false;
    }
    /**
     * Slot 0 is isHidden. Only BR._all is accepted, the id a LiveData change reports; returning
     * true tells the base class a rebind is needed. Bit 0x1 feeds the imageContainer background.
     */
    private boolean onChangeField0(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 1 is isSaving; bit 0x2 drives the fontPanel visibility and the leftPanel background.
     */
    private boolean onChangeField1(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 2 is isDeleting; bit 0x4 drives the alignPanel visibility and the bottomPanel
     * background.
     */
    private boolean onChangeField2(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 3 is isExpanded; bit 0x8 only enters the isValid block, which decides whether
     * isExpanded is read at all for the lineWidthPanel background.
     */
    private boolean onChangeField3(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 4 is isCancelled; bit 0x10 recolors the opacityPanel.
     */
    private boolean onChangeField4(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 5 is isLocked; bit 0x20 recolors the bottomBar.
     */
    private boolean onChangeField5(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 6 is isFocused; bit 0x40 recolors the shapePanel.
     */
    private boolean onChangeField6(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 7 is isReady; bit 0x80 recolors the actionBar.
     */
    private boolean onChangeField7(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 8 is isSubmitted; bit 0x100 recolors the arrowPanel.
     */
    private boolean onChangeField8(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 9 is isChanged; bit 0x200 recolors the footer.
     */
    private boolean onChangeField9(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 10 is isSelected; bit 0x400 recolors the textPanel.
     */
    private boolean onChangeField10(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x400L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 11 is isEnabled; bit 0x800 recolors the rotatePanel.
     */
    private boolean onChangeField11(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x800L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 12 is isRequired; bit 0x1000 recolors the overlayLayout.
     */
    private boolean onChangeField12(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1000L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 13 is isRefreshing; bit 0x2000 recolors the fillPanel.
     */
    private boolean onChangeField13(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2000L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 14 is isEditing; bit 0x4000 drives the flipPanel background and the textSizePanel
     * visibility.
     */
    private boolean onChangeField14(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4000L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 15 is isValid; bit 0x8000 recolors the cropPanel and, through its null check, also
     * decides the lineWidthPanel background.
     */
    private boolean onChangeField15(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8000L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 16 is isCompleted; bit 0x10000 recolors the strokePanel.
     */
    private boolean onChangeField16(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10000L;
                }
            return true;
            }
        return false;
        }
    /**
     * Slot 17 is isVisible; bit 0x20000 drives the panelLayout visibility and the brushPanel
     * background.
     */
    private boolean onChangeField17(int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x20000L;
                }
            return true;
            }
        return false;
        }

    /**
     * Works in two phases: first it computes each color and visibility whose mask meets the
     * snapshot, reading LiveData through the view model and renewing each observer registration;
     * then it applies each value under the same mask, so a view is written only when one of its
     * inputs changed. Each zero default belongs to a branch whose apply mask was not met, so it
     * never reaches a view.
     */
    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Snapshot and clear happen in one locked step; any bit set after this point is left
            // for the next pass rather than lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
            mPendingFlags = 0;
        }
        // The properties are copied to locals once, so the whole pass uses one value for each even
        // if a setter runs meanwhile.
        DrawingStateViewModel viewModel = this.viewModel;
        Boolean cropVisible = this.cropVisible;
        Boolean toolbarVisible = this.toolbarVisible;
        // Passed to safeUnbox when isExpanded is null; safeUnbox turns it into false.
        Boolean absentValue = null;
        int shapePanelColor;
        int actionBarColor;
        int arrowPanelColor;
        int footerColor;
        int textPanelColor;
        int rotatePanelColor;
        int overlayLayoutColor;
        int fillPanelColor;
        int flipPanelColor;
        boolean validIsNull;
        int strokePanelColor;
        int brushPanelColor;
        int bottomBarColor;
        int textSizePanelVisibility;
        int cropPanelColor;
        int panelLayoutVisibility;
        int bottomPanelColor;
        boolean hiddenIsNull;
        Boolean hiddenValue;
        int alignPanelVisibility;
        int leftPanelColor;
        int fontPanelVisibility;
        int opacityPanelColor;

        // 0x27ffff covers bits 0 to 18 plus bit 21; if none of them is set, no LiveData is read
        // and the else branch zeroes every view-model local.
        if ((dirtyFlags & 0x27ffffL) != 0) {
            // 0x240001 is the slot bit 0 plus bit 18 (view model replaced) plus bit 21 (invalidate
            // all); each LiveData block below uses the same pattern with its own slot bit.
            long hiddenDirty = dirtyFlags & 0x240001L;
            if (hiddenDirty != 0) {
                MutableLiveData<Boolean> isHidden;
                if (viewModel != null) {
                    isHidden = viewModel.isHidden;
                } else {
                    isHidden = null;
                }
                // Registers isHidden under slot 0, so a later change comes back as
                // onFieldChange(0, ...).
                updateLiveDataRegistration(0, isHidden);
                if (isHidden != null) {
                    hiddenValue = isHidden.getValue();
                } else {
                    hiddenValue = null;
                }
                // isHidden keeps its raw Boolean because a null value must be told apart from
                // false; null-ness is kept and recorded in the local flags as bit 39 (null) or bit
                // 38 (has a value). For example, a false value sets 0x4000000000, so the later
                // step picks the inactive color.
                hiddenIsNull = hiddenValue == null;
                if (hiddenDirty != 0) {
                    if (hiddenIsNull) {
                        dirtyFlags |= 0x8000000000L;
                    } else {
                        dirtyFlags |= 0x4000000000L;
                    }
                }
            } else {
                hiddenIsNull = false;
                hiddenValue = null;
            }
            long savingDirty = dirtyFlags & 0x240002L;
            if (savingDirty != 0) {
                MutableLiveData<Boolean> isSaving;
                if (viewModel != null) {
                    isSaving = viewModel.isSaving;
                } else {
                    isSaving = null;
                }
                updateLiveDataRegistration(1, isSaving);
                // safeUnbox maps a missing LiveData or a null value to false, so without data the
                // font panel is hidden and the left panel takes the inactive color.
                boolean saving = ViewDataBinding.safeUnbox(isSaving != null ? isSaving.getValue() : null);
                if (savingDirty != 0) {
                    // These branch bits record the outcome for this pass only; they exist in the
                    // local copy and are never written back to mDirtyFlags.
                    if (saving) {
                        dirtyFlags |= 0x80000000L;
                        dirtyFlags |= 0x20000000000000L;
                    } else {
                        dirtyFlags |= 0x40000000L;
                        dirtyFlags |= 0x10000000000000L;
                    }
                }
                // 0 and 8 are View.VISIBLE and View.GONE; the fontPanel is shown only while
                // isSaving is true.
                fontPanelVisibility = saving ? 0 : 8;
                // getColorFromResource resolves the color resource through the view's context;
                // true picks the active background and false the inactive one, a choice repeated
                // for each panel below.
                leftPanelColor = getColorFromResource(this.leftPanel, saving ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                // Defaults for a pass where isSaving's inputs are clean; they are not applied
                // because the matching 0x240002 apply mask is not met either.
                fontPanelVisibility = 0;
                leftPanelColor = 0;
            }
            long deletingDirty = dirtyFlags & 0x240004L;
            if (deletingDirty != 0) {
                MutableLiveData<Boolean> isDeleting;
                if (viewModel != null) {
                    isDeleting = viewModel.isDeleting;
                } else {
                    isDeleting = null;
                }
                updateLiveDataRegistration(2, isDeleting);
                boolean deleting = ViewDataBinding.safeUnbox(isDeleting != null ? isDeleting.getValue() : null);
                if (deletingDirty != 0) {
                    if (deleting) {
                        dirtyFlags |= 0x2000000000000L;
                        dirtyFlags |= 0x80000000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000000L;
                        dirtyFlags |= 0x40000000000000L;
                    }
                }
                bottomPanelColor = getColorFromResource(this.bottomPanel, deleting ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
                // The alignPanel is shown only while isDeleting is true.
                alignPanelVisibility = deleting ? 0 : 8;
            } else {
                alignPanelVisibility = 0;
                bottomPanelColor = 0;
            }
            // Bit 4 guards isCancelled; unlike most neighbouring blocks, no branch bit is recorded
            // for it.
            if ((dirtyFlags & 0x240010L) != 0) {
                MutableLiveData<Boolean> isCancelled;
                if (viewModel != null) {
                    isCancelled = viewModel.isCancelled;
                } else {
                    isCancelled = null;
                }
                updateLiveDataRegistration(4, isCancelled);
                boolean cancelled = ViewDataBinding.safeUnbox(isCancelled != null ? isCancelled.getValue() : null);
                opacityPanelColor = getColorFromResource(this.opacityPanel, cancelled ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                opacityPanelColor = 0;
            }
            long lockedDirty = dirtyFlags & 0x240020L;
            if (lockedDirty != 0) {
                MutableLiveData<Boolean> isLocked;
                if (viewModel != null) {
                    isLocked = viewModel.isLocked;
                } else {
                    isLocked = null;
                }
                updateLiveDataRegistration(5, isLocked);
                boolean locked = ViewDataBinding.safeUnbox(isLocked != null ? isLocked.getValue() : null);
                if (lockedDirty != 0) {
                    dirtyFlags |= locked ? 0x80000000000L : 0x40000000000L;
                }
                bottomBarColor = getColorFromResource(this.bottomBar, locked ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                bottomBarColor = 0;
            }
            long focusedDirty = dirtyFlags & 0x240040L;
            if (focusedDirty != 0) {
                MutableLiveData<Boolean> isFocused;
                if (viewModel != null) {
                    isFocused = viewModel.isFocused;
                } else {
                    isFocused = null;
                }
                updateLiveDataRegistration(6, isFocused);
                boolean focused = ViewDataBinding.safeUnbox(isFocused != null ? isFocused.getValue() : null);
                if (focusedDirty != 0) {
                    dirtyFlags |= focused ? 0x8000000L : 0x4000000L;
                }
                shapePanelColor = getColorFromResource(this.shapePanel, focused ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                shapePanelColor = 0;
            }
            long readyDirty = dirtyFlags & 0x240080L;
            if (readyDirty != 0) {
                MutableLiveData<Boolean> isReady;
                if (viewModel != null) {
                    isReady = viewModel.isReady;
                } else {
                    isReady = null;
                }
                updateLiveDataRegistration(7, isReady);
                boolean ready = ViewDataBinding.safeUnbox(isReady != null ? isReady.getValue() : null);
                if (readyDirty != 0) {
                    dirtyFlags |= ready ? 0x800000000000000L : 0x400000000000000L;
                }
                actionBarColor = getColorFromResource(this.actionBar, ready ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                actionBarColor = 0;
            }
            if ((dirtyFlags & 0x240100L) != 0) {
                MutableLiveData<Boolean> isSubmitted;
                if (viewModel != null) {
                    isSubmitted = viewModel.isSubmitted;
                } else {
                    isSubmitted = null;
                }
                updateLiveDataRegistration(8, isSubmitted);
                boolean submitted = ViewDataBinding.safeUnbox(isSubmitted != null ? isSubmitted.getValue() : null);
                arrowPanelColor = getColorFromResource(this.arrowPanel, submitted ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                arrowPanelColor = 0;
            }
            long changedDirty = dirtyFlags & 0x240200L;
            if (changedDirty != 0) {
                MutableLiveData<Boolean> isChanged;
                if (viewModel != null) {
                    isChanged = viewModel.isChanged;
                } else {
                    isChanged = null;
                }
                updateLiveDataRegistration(9, isChanged);
                boolean changed = ViewDataBinding.safeUnbox(isChanged != null ? isChanged.getValue() : null);
                if (changedDirty != 0) {
                    dirtyFlags |= changed ? 0x800000000000L : 0x400000000000L;
                }
                footerColor = getColorFromResource(this.footer, changed ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                footerColor = 0;
            }
            if ((dirtyFlags & 0x240400L) != 0) {
                MutableLiveData<Boolean> isSelected;
                if (viewModel != null) {
                    isSelected = viewModel.isSelected;
                } else {
                    isSelected = null;
                }
                updateLiveDataRegistration(10, isSelected);
                boolean selected = ViewDataBinding.safeUnbox(isSelected != null ? isSelected.getValue() : null);
                textPanelColor = getColorFromResource(this.textPanel, selected ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                textPanelColor = 0;
            }
            long enabledDirty = dirtyFlags & 0x240800L;
            if (enabledDirty != 0) {
                MutableLiveData<Boolean> isEnabled;
                if (viewModel != null) {
                    isEnabled = viewModel.isEnabled;
                } else {
                    isEnabled = null;
                }
                updateLiveDataRegistration(11, isEnabled);
                boolean enabled = ViewDataBinding.safeUnbox(isEnabled != null ? isEnabled.getValue() : null);
                if (enabledDirty != 0) {
                    dirtyFlags |= enabled ? 0x800000000L : 0x400000000L;
                }
                rotatePanelColor = getColorFromResource(this.rotatePanel, enabled ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                rotatePanelColor = 0;
            }
            long requiredDirty = dirtyFlags & 0x241000L;
            if (requiredDirty != 0) {
                MutableLiveData<Boolean> isRequired;
                if (viewModel != null) {
                    isRequired = viewModel.isRequired;
                } else {
                    isRequired = null;
                }
                updateLiveDataRegistration(12, isRequired);
                boolean required = ViewDataBinding.safeUnbox(isRequired != null ? isRequired.getValue() : null);
                if (requiredDirty != 0) {
                    dirtyFlags |= required ? 0x8000000000000L : 0x4000000000000L;
                }
                overlayLayoutColor = getColorFromResource(this.overlayLayout, required ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                overlayLayoutColor = 0;
            }
            long refreshingDirty = dirtyFlags & 0x242000L;
            if (refreshingDirty != 0) {
                MutableLiveData<Boolean> isRefreshing;
                if (viewModel != null) {
                    isRefreshing = viewModel.isRefreshing;
                } else {
                    isRefreshing = null;
                }
                updateLiveDataRegistration(13, isRefreshing);
                boolean refreshing = ViewDataBinding.safeUnbox(isRefreshing != null ? isRefreshing.getValue() : null);
                if (refreshingDirty != 0) {
                    dirtyFlags |= refreshing ? 0x200000000000000L : 0x100000000000000L;
                }
                fillPanelColor = getColorFromResource(this.fillPanel, refreshing ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                fillPanelColor = 0;
            }
            long editingDirty = dirtyFlags & 0x244000L;
            if (editingDirty != 0) {
                MutableLiveData<Boolean> isEditing;
                if (viewModel != null) {
                    isEditing = viewModel.isEditing;
                } else {
                    isEditing = null;
                }
                updateLiveDataRegistration(14, isEditing);
                boolean editing = ViewDataBinding.safeUnbox(isEditing != null ? isEditing.getValue() : null);
                if (editingDirty != 0) {
                    if (editing) {
                        dirtyFlags |= 0x2000000000L;
                        dirtyFlags |= 0x20000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000L;
                        dirtyFlags |= 0x10000000000L;
                    }
                }
                // The textSizePanel is shown only while isEditing is true, and the flipPanel takes
                // the active background in that same case.
                textSizePanelVisibility = editing ? 0 : 8;
                flipPanelColor = getColorFromResource(this.flipPanel, editing ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                flipPanelColor = 0;
                textSizePanelVisibility = 0;
            }
            // Entered for bit 3 (isExpanded) as well as bit 15, because whether isExpanded is read
            // depends on isValid having a value. Example: only isExpanded changed, snapshot 0x8;
            // this block runs, validDirty is 0 so cropPanelColor is 0 and the cropPanel is not
            // rewritten, yet the null check below still runs.
            if ((dirtyFlags & 0x248008L) != 0) {
                MutableLiveData<Boolean> isValid;
                if (viewModel != null) {
                    isValid = viewModel.isValid;
                } else {
                    isValid = null;
                }
                updateLiveDataRegistration(15, isValid);
                Boolean validValue;
                if (isValid != null) {
                    validValue = isValid.getValue();
                } else {
                    validValue = null;
                }
                // validDirty drops bit 3, so the cropPanel background is recomputed only when
                // isValid, the view model or the invalidate-all bit changed.
                long validDirty = dirtyFlags & 0x248000L;
                if (validDirty != 0) {
                    // A null isValid counts as false here, giving the inactive crop color; the
                    // null itself is handled separately for the lineWidthPanel.
                    boolean valid = ViewDataBinding.safeUnbox(validValue);
                    if (validDirty != 0) {
                        dirtyFlags |= valid ? 0x200000000000L : 0x100000000000L;
                    }
                    if (valid) {
                        cropPanelColor = getColorFromResource(this.cropPanel, ResourceIds.Colors.activeBackground);
                    } else {
                        cropPanelColor = getColorFromResource(this.cropPanel, ResourceIds.Colors.inactiveBackground);
                    }
                } else {
                    cropPanelColor = 0;
                }
                // Bit 23 (0x800000) marks a null isValid; bit 22 (0x400000) marks a present value
                // and is the only thing that lets the isExpanded block below run.
                validIsNull = validValue == null;
                if ((dirtyFlags & 0x248008L) != 0) {
                    if (validIsNull) {
                        dirtyFlags |= 0x800000L;
                    } else {
                        dirtyFlags |= 0x400000L;
                    }
                }
            } else {
                // With none of bits 3, 15, 18 or 21 set, the lineWidthPanel step below resets its
                // color to 0 and the apply phase skips that panel.
                cropPanelColor = 0;
                validIsNull = false;
            }
            long completedDirty = dirtyFlags & 0x250000L;
            if (completedDirty != 0) {
                MutableLiveData<Boolean> isCompleted;
                if (viewModel != null) {
                    isCompleted = viewModel.isCompleted;
                } else {
                    isCompleted = null;
                }
                updateLiveDataRegistration(16, isCompleted);
                boolean completed = ViewDataBinding.safeUnbox(isCompleted != null ? isCompleted.getValue() : null);
                if (completedDirty != 0) {
                    dirtyFlags |= completed ? 0x2000000L : 0x1000000L;
                }
                strokePanelColor = getColorFromResource(this.strokePanel, completed ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
            } else {
                strokePanelColor = 0;
            }
            long visibleDirty = dirtyFlags & 0x260000L;
            if (visibleDirty != 0) {
                MutableLiveData<Boolean> isVisible;
                if (viewModel != null) {
                    isVisible = viewModel.isVisible;
                } else {
                    isVisible = null;
                }
                updateLiveDataRegistration(17, isVisible);
                boolean visible = ViewDataBinding.safeUnbox(isVisible != null ? isVisible.getValue() : null);
                if (visibleDirty != 0) {
                    if (visible) {
                        dirtyFlags |= 0x200000000L;
                        dirtyFlags |= 0x8000000000000000L;
                    } else {
                        dirtyFlags |= 0x100000000L;
                        dirtyFlags |= 0x4000000000000000L;
                    }
                }
                brushPanelColor = getColorFromResource(this.brushPanel, visible ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
                // The panelLayout is shown only while isVisible is true.
                panelLayoutVisibility = visible ? 0 : 8;
            } else {
                brushPanelColor = 0;
                panelLayoutVisibility = 0;
            }
        } else {
            // Nothing view-model related is dirty; each of these locals is guarded by a mask that
            // this snapshot misses, so none of them is applied.
            hiddenValue = null;
            bottomBarColor = 0;
            brushPanelColor = 0;
            textSizePanelVisibility = 0;
            fontPanelVisibility = 0;
            hiddenIsNull = false;
            alignPanelVisibility = 0;
            panelLayoutVisibility = 0;
            leftPanelColor = 0;
            opacityPanelColor = 0;
            cropPanelColor = 0;
            validIsNull = false;
            bottomPanelColor = 0;
            shapePanelColor = 0;
            actionBarColor = 0;
            arrowPanelColor = 0;
            footerColor = 0;
            textPanelColor = 0;
            rotatePanelColor = 0;
            overlayLayoutColor = 0;
            fillPanelColor = 0;
            flipPanelColor = 0;
            strokePanelColor = 0;
        }
        int rotateButtonTint;
        int hintLabelColor;
        // 0x280000 is bit 19 plus bit 21; a true cropVisible gives the active foreground to both
        // the rotate button tint and the hint label.
        if ((dirtyFlags & 0x280000L) != 0) {
            boolean cropShown = ViewDataBinding.safeUnbox(cropVisible);
            rotateButtonTint = getColorFromResource(this.rotateButton, cropShown ? ResourceIds.Colors.activeForeground : ResourceIds.Colors.inactiveForeground);
            hintLabelColor = getColorFromResource(this.hintLabel, cropShown ? ResourceIds.Colors.activeForeground : ResourceIds.Colors.inactiveForeground);
        } else {
            hintLabelColor = 0;
            rotateButtonTint = 0;
        }
        long toolbarDirty = dirtyFlags & 0x300000L;
        int titleLabelColor;
        int undoButtonTint;
        if (toolbarDirty != 0) {
            // A null toolbarVisible unboxes to false, so the title label and undo button take the
            // inactive foreground.
            boolean toolbarShown = ViewDataBinding.safeUnbox(toolbarVisible);
            if (toolbarDirty != 0) {
                dirtyFlags |= toolbarShown ? 0x20000000L : 0x10000000L;
            }
            if (toolbarShown) {
                titleLabelColor = getColorFromResource(this.titleLabel, ResourceIds.Colors.activeForeground);
            } else {
                titleLabelColor = getColorFromResource(this.titleLabel, ResourceIds.Colors.inactiveForeground);
            }
            undoButtonTint = getColorFromResource(this.undoButton, toolbarShown ? ResourceIds.Colors.activeForeground : ResourceIds.Colors.inactiveForeground);
        } else {
            titleLabelColor = 0;
            undoButtonTint = 0;
        }
        // Bit 22 comes only from the isValid block, so isExpanded is read, and its slot 3
        // registration renewed, only in passes where isValid holds a value. Example: isValid false
        // and isExpanded true set bit 22 and give the active background; with isValid null, bit 23
        // is set instead, this block is skipped, and the null branch below picks the active color.
        long expandedDirty = dirtyFlags & 0x400000L;
        int lineWidthPanelColor;
        if (expandedDirty != 0) {
            MutableLiveData<Boolean> isExpanded;
            if (viewModel != null) {
                isExpanded = viewModel.isExpanded;
            } else {
                isExpanded = null;
            }
            updateLiveDataRegistration(3, isExpanded);
            boolean expanded = ViewDataBinding.safeUnbox(isExpanded != null ? isExpanded.getValue() : absentValue);
            if (expandedDirty != 0) {
                dirtyFlags |= expanded ? 0x2000000000000000L : 0x1000000000000000L;
            }
            lineWidthPanelColor = getColorFromResource(this.lineWidthPanel, expanded ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
        } else {
            lineWidthPanelColor = 0;
        }
        int imageContainerColor;
        // Bit 38 means isHidden had a value, so that value decides: true gives the active
        // background, false the inactive one. When isHidden was null this stays 0 and the step
        // below replaces it.
        if ((dirtyFlags & 0x4000000000L) != 0) {
            imageContainerColor = getColorFromResource(this.imageContainer, ViewDataBinding.safeUnbox(hiddenValue) ? ResourceIds.Colors.activeBackground : ResourceIds.Colors.inactiveBackground);
        } else {
            imageContainerColor = 0;
        }
        // a missing isValid value keeps the line width panel highlighted
        long validOrExpandedDirty = dirtyFlags & 0x248008L;
        // When isValid has a value, the isExpanded color computed above is kept unchanged.
        if (validOrExpandedDirty != 0) {
            if (validIsNull) {
                lineWidthPanelColor = getColorFromResource(this.lineWidthPanel, ResourceIds.Colors.activeBackground);
            }
        } else {
            lineWidthPanelColor = 0;
        }
        // a missing isHidden value keeps the image container highlighted
        long imageContainerDirty = dirtyFlags & 0x240001L;
        if (imageContainerDirty != 0) {
            if (hiddenIsNull) {
                imageContainerColor = getColorFromResource(this.imageContainer, ResourceIds.Colors.activeBackground);
            }
        } else {
            imageContainerColor = 0;
        }
        // From here on views are written, each under the mask that computed its value;
        // convertColorToDrawable wraps the color int in a drawable for setBackground.
        if (imageContainerDirty != 0) {
            ViewBindingAdapter.setBackground(this.imageContainer, Converters.convertColorToDrawable(imageContainerColor));
        }
        if ((dirtyFlags & 0x240020L) != 0) {
            // The bottomBar follows isLocked from slot 5.
            ViewBindingAdapter.setBackground(this.bottomBar, Converters.convertColorToDrawable(bottomBarColor));
        }
        if ((dirtyFlags & 0x300000L) != 0) {
            // The image tint is set only when ViewDataBinding.SDK_INT is at least 21. Below that, the
            // undo button keeps its previous tint while the title color still changes.
            if (ViewDataBinding.SDK_INT >= 21) {
                // ColorStateList.valueOf applies one color to every state of the button.
                this.undoButton.setImageTintList(ColorStateList.valueOf(undoButtonTint));
            }
            this.titleLabel.setTextColor(titleLabelColor);
        }
        if ((dirtyFlags & 0x260000L) != 0) {
            // The panelLayout visibility and the brushPanel background share isVisible, so they
            // always change in the same pass.
            this.panelLayout.setVisibility(panelLayoutVisibility);
            ViewBindingAdapter.setBackground(this.brushPanel, Converters.convertColorToDrawable(brushPanelColor));
        }
        if ((dirtyFlags & 0x240400L) != 0) {
            ViewBindingAdapter.setBackground(this.textPanel, Converters.convertColorToDrawable(textPanelColor));
        }
        if ((dirtyFlags & 0x240200L) != 0) {
            ViewBindingAdapter.setBackground(this.footer, Converters.convertColorToDrawable(footerColor));
        }
        if ((dirtyFlags & 0x240800L) != 0) {
            ViewBindingAdapter.setBackground(this.rotatePanel, Converters.convertColorToDrawable(rotatePanelColor));
        }
        if ((dirtyFlags & 0x280000L) != 0) {
            // As with the undo button, the rotate button tint is skipped when ViewDataBinding.SDK_INT is
            // below 21, while the hint label color is always applied under this mask.
            if (ViewDataBinding.SDK_INT >= 21) {
                this.rotateButton.setImageTintList(ColorStateList.valueOf(rotateButtonTint));
            }
            this.hintLabel.setTextColor(hintLabelColor);
        }
        // The flipPanel background and the textSizePanel visibility share isEditing.
        if ((dirtyFlags & 0x244000L) != 0) {
            ViewBindingAdapter.setBackground(this.flipPanel, Converters.convertColorToDrawable(flipPanelColor));
            this.textSizePanel.setVisibility(textSizePanelVisibility);
        }
        // Applied without bit 3, matching validDirty, so an isExpanded change never rewrites the
        // cropPanel.
        if ((dirtyFlags & 0x248000L) != 0) {
            ViewBindingAdapter.setBackground(this.cropPanel, Converters.convertColorToDrawable(cropPanelColor));
        }
        // Reuses the mask captured before the apply phase, which includes isExpanded's bit 3 as
        // well as bit 15.
        if (validOrExpandedDirty != 0) {
            ViewBindingAdapter.setBackground(this.lineWidthPanel, Converters.convertColorToDrawable(lineWidthPanelColor));
        }
        if ((dirtyFlags & 0x240040L) != 0) {
            ViewBindingAdapter.setBackground(this.shapePanel, Converters.convertColorToDrawable(shapePanelColor));
        }
        if ((dirtyFlags & 0x242000L) != 0) {
            ViewBindingAdapter.setBackground(this.fillPanel, Converters.convertColorToDrawable(fillPanelColor));
        }
        if ((dirtyFlags & 0x250000L) != 0) {
            ViewBindingAdapter.setBackground(this.strokePanel, Converters.convertColorToDrawable(strokePanelColor));
        }
        if ((dirtyFlags & 0x240010L) != 0) {
            ViewBindingAdapter.setBackground(this.opacityPanel, Converters.convertColorToDrawable(opacityPanelColor));
        }
        if ((dirtyFlags & 0x240100L) != 0) {
            ViewBindingAdapter.setBackground(this.arrowPanel, Converters.convertColorToDrawable(arrowPanelColor));
        }
        if ((dirtyFlags & 0x240002L) != 0) {
            // The fontPanel visibility and the leftPanel background both follow isSaving.
            this.fontPanel.setVisibility(fontPanelVisibility);
            ViewBindingAdapter.setBackground(this.leftPanel, Converters.convertColorToDrawable(leftPanelColor));
        }
        if ((dirtyFlags & 0x240004L) != 0) {
            // The alignPanel visibility and the bottomPanel background both follow isDeleting.
            this.alignPanel.setVisibility(alignPanelVisibility);
            ViewBindingAdapter.setBackground(this.bottomPanel, Converters.convertColorToDrawable(bottomPanelColor));
        }
        if ((dirtyFlags & 0x240080L) != 0) {
            ViewBindingAdapter.setBackground(this.actionBar, Converters.convertColorToDrawable(actionBarColor));
        }
        // The overlayLayout follows isRequired from slot 12.
        if ((dirtyFlags & 0x241000L) != 0) {
            ViewBindingAdapter.setBackground(this.overlayLayout, Converters.convertColorToDrawable(overlayLayoutColor));
        }
    }
    // dirty bits: 0-17 the view model's live data fields, 18 viewModel, 19 cropVisible, 20 toolbarVisible, 21 invalidate all
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /**
     * Starts with all bits set; invalidateAll and executeBindings reset it to zero, and
     * hasPendingBindings reports true while it is nonzero.
     */
    private  long mPendingFlags = 0xffffffffffffffffL;
}
