/*
 * Pushes the Boolean flags of a DrawingStateViewModel, plus two Boolean properties set directly on
 * the binding, onto an image-editor layout as background colours, tints, text colours and
 * visibility. The property setters and the LiveData change callbacks do not touch views. Each sets
 * a bit in dirtyFlags under the object's lock and asks for a rebind. executeBindings then takes a
 * snapshot of those bits and clears them. It recomputes only the values whose masks overlap the
 * snapshot and writes only those views. The constructor calls invalidateAll once, so the first
 * pass binds everything.
 */
package com.beltalia.emismobile.templates.binding;

import android.content.res.ColorStateList;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.templates.BindingIds;
import com.beltalia.emismobile.templates.ResourceIds;
import com.beltalia.emismobile.templates.customview.EmisTextView;
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel;

/**
 * Binds the results-panel layout to the view model. Each bound view is a field inherited from
 * EditImageFragmentBinding and is filled in through the super constructor. All change tracking
 * lives in the two dirty words below and is guarded by synchronized(this).
 */
public final class ResultsPanelBinding extends EditImageFragmentBinding {

    /**
     * Null because the layout maps no included layouts into this binding.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view resource ids to their slot in the bindings array. It covers only views that get a
     * field but no binding expression, and it fills slots 27 to 53. Slots 0 to 26 are found by
     * their tags instead.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ResourceIds.ViewIds.header_container, 27);
        sViewsWithIds.put(ResourceIds.ViewIds.title_text, 28);
        sViewsWithIds.put(ResourceIds.ViewIds.subtitle_text, 29);
        sViewsWithIds.put(ResourceIds.ViewIds.title_divider, 30);
        sViewsWithIds.put(ResourceIds.ViewIds.end_label, 31);
        sViewsWithIds.put(ResourceIds.ViewIds.start_label, 32);
        sViewsWithIds.put(ResourceIds.ViewIds.header_icon, 33);
        sViewsWithIds.put(ResourceIds.ViewIds.status_text, 34);
        sViewsWithIds.put(ResourceIds.ViewIds.status_divider, 35);
        sViewsWithIds.put(ResourceIds.ViewIds.options_layout, 36);
        sViewsWithIds.put(ResourceIds.ViewIds.options_divider, 37);
        sViewsWithIds.put(ResourceIds.ViewIds.size_options_layout, 38);
        sViewsWithIds.put(ResourceIds.ViewIds.size_picker_layout, 39);
        sViewsWithIds.put(ResourceIds.ViewIds.style_options_layout, 40);
        sViewsWithIds.put(ResourceIds.ViewIds.style_picker_layout, 41);
        sViewsWithIds.put(ResourceIds.ViewIds.style_divider, 42);
        sViewsWithIds.put(ResourceIds.ViewIds.size_divider, 43);
        sViewsWithIds.put(ResourceIds.ViewIds.style_icon, 44);
        sViewsWithIds.put(ResourceIds.ViewIds.size_icon, 45);
        sViewsWithIds.put(ResourceIds.ViewIds.secondary_icon, 46);
        sViewsWithIds.put(ResourceIds.ViewIds.primary_icon, 47);
        sViewsWithIds.put(ResourceIds.ViewIds.close_icon, 48);
        sViewsWithIds.put(ResourceIds.ViewIds.top_divider, 49);
        sViewsWithIds.put(ResourceIds.ViewIds.spinner_layout, 50);
        sViewsWithIds.put(ResourceIds.ViewIds.style_spinner, 51);
        sViewsWithIds.put(ResourceIds.ViewIds.size_spinner, 52);
        sViewsWithIds.put(ResourceIds.ViewIds.bottom_divider, 53);
    }

    /**
     * Slot 0 of the bindings array. It is kept here because the super constructor is not handed
     * the root.
     */
    private final ConstraintLayout rootLayout;

    /**
     * Bit layout. Bits 0 to 17 (1 to 0x20000) each belong to one observed LiveData, and the bit
     * index equals the local field id given to updateLiveDataRegistration. 0x40000 marks
     * viewModel, 0x80000 cropVisible and 0x100000 toolbarVisible. 0x200000 means rebind
     * everything. The initial -1 is overwritten by invalidateAll in the constructor.
     */
    private long dirtyFlags = -1;
    /**
     * Only ever reset to zero in this class. It is still consulted by hasPendingBindings.
     */
    private long dirtyFlagsExt = -1;

    /**
     * mapBindings walks the root view tree and fills a 54-slot array, indices 0 to 53. Tagged
     * views go to their tag's index, and views listed in sViewsWithIds go to theirs.
     */
    public ResultsPanelBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 54, sIncludes, sViewsWithIds));
    }

    /**
     * Each cast pairs a slot with one parameter of the parent constructor, so the order is
     * binding. If a slot and a parameter are swapped, either the cast fails or the wrong view
     * receives a background. The slot numbers have to agree with sViewsWithIds and with the
     * layout's tags.
     */
    private ResultsPanelBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root,
                (ConstraintLayout) bindings[27],
                (EmisImageView) bindings[47],
                (ConstraintLayout) bindings[24],
                (EmisImageView) bindings[46],
                (ConstraintLayout) bindings[23],
                (LinearLayout) bindings[36],
                (EmisImageView) bindings[9],
                (View) bindings[49],
                (ConstraintLayout) bindings[20],
                (LinearLayout) bindings[8],
                (EmisImageView) bindings[33],
                (LinearLayout) bindings[1],
                (LinearLayout) bindings[39],
                (LinearLayout) bindings[41],
                (AppCompatSpinner) bindings[52],
                (AppCompatSpinner) bindings[51],
                (EmisImageView) bindings[45],
                (ConstraintLayout) bindings[22],
                (View) bindings[43],
                (LinearLayout) bindings[2],
                (EmisImageView) bindings[6],
                (LinearLayout) bindings[5],
                (LinearLayout) bindings[13],
                (LinearLayout) bindings[14],
                (LinearLayout) bindings[15],
                (LinearLayout) bindings[16],
                (LinearLayout) bindings[17],
                (LinearLayout) bindings[18],
                (LinearLayout) bindings[19],
                (LinearLayout) bindings[12],
                (LinearLayout) bindings[11],
                (LinearLayout) bindings[26],
                (LinearLayout) bindings[38],
                (LinearLayout) bindings[40],
                (View) bindings[37],
                (EmisImageView) bindings[44],
                (ConstraintLayout) bindings[21],
                (View) bindings[42],
                (LinearLayout) bindings[4],
                (LinearLayout) bindings[50],
                (View) bindings[53],
                (LinearLayout) bindings[3],
                (EmisTextView) bindings[10],
                (EmisTextView) bindings[34],
                (EmisTextView) bindings[28],
                (EmisTextView) bindings[29],
                (EmisTextView) bindings[7],
                (EmisTextView) bindings[32],
                (EmisTextView) bindings[31],
                (View) bindings[30],
                (View) bindings[35],
                (EmisImageView) bindings[48],
                (ConstraintLayout) bindings[25]);
        // Clears the tags on the views that take expressions; those tags only served to locate the
        // views during mapping.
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
        // The root is taken from slot 0 and has its tag cleared like the other bound views.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.actionBar.setTag(null);
        this.leftPanel.setTag(null);
        this.bottomPanel.setTag(null);
        this.titleLabel.setTag(null);
        this.hintLabel.setTag(null);
        this.overlayLayout.setTag(null);
        // Links this binding to its root view, so the binding can later be looked up from the
        // view.
        setRootTag(root);
        // Marks every value dirty and schedules the first pass. Until that pass runs, the views
        // show only what the layout inflated.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x200000L;
            dirtyFlagsExt = 0L;
        }
        // Only schedules the pass; the views change when the binding next executes.
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0 || dirtyFlagsExt != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setViewModel(DrawingStateViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // set flag
            dirtyFlags |= 0x40000L;
        }
        notifyPropertyChanged(BindingIds.propertyText);
        // Called after the flag is set, so the scheduled pass is certain to see the 0x40000 bit.
        super.requestRebind();
    }

    @Override
    public final void setCropVisible(Boolean cropVisible) {
        this.cropVisible = cropVisible;
        synchronized(this) {
            // set flag
            dirtyFlags |= 0x80000L;
        }
        notifyPropertyChanged(BindingIds.propertyValue);
        super.requestRebind();
    }

    @Override
    public final void setToolbarVisible(Boolean toolbarVisible) {
        this.toolbarVisible = toolbarVisible;
        synchronized(this) {
            // set flag
            dirtyFlags |= 0x100000L;
        }
        notifyPropertyChanged(BindingIds.propertyColor);
        super.requestRebind();
    }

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
            default:
                return false;
        }
    }

    /**
     * Local field 0 is isHidden. Each handler follows the same rule: only a change reported as
     * BindingIds.propertyNone sets the field's own bit (here 1, for field N it is 1 << N) and
     * returns true. Any other fieldId leaves the flags alone.
     */
    private boolean onChangeField0(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField1(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField2(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local field 3 is isExpanded. Its bit 8 belongs to the isValid mask 0x248008, so a change
     * here re-runs the whole isValid block, not only the line-width colour.
     */
    private boolean onChangeField3(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField4(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 16L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField5(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 32L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField6(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 64L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField7(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 128L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField8(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 256L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField9(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 512L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField10(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 1024L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField11(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 2048L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField12(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 4096L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField13(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 8192L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField14(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 16384L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local field 15 is isValid. Bit 0x8000 falls inside both 0x248008 and the narrower 0x248000,
     * so a change here recomputes cropPanel as well as lineWidthPanel.
     */
    private boolean onChangeField15(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 32768L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField16(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 65536L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField17(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {
            synchronized(this) {
                dirtyFlags |= 131072L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Copying and clearing under the lock means that a change arriving mid-pass sets a fresh
        // bit on the field and causes another pass. Bits that are ORed into the local copy below
        // never reach the field.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
            this.dirtyFlagsExt = 0;
        }
        // Each property is read once, so the whole pass works from one consistent set of values
        // even if a setter runs concurrently.
        DrawingStateViewModel viewModel = this.viewModel;
        Boolean cropVisible = this.cropVisible;
        Boolean toolbarVisible = this.toolbarVisible;
        // These three are computed in the LiveData section and read again in the later
        // null-handling section. That is why they live at method scope.
        Boolean viewModelIsHiddenValue = null;
        boolean viewModelIsHiddenNull = false;
        boolean viewModelIsValidNull = false;
        // Each output stays 0 unless its block runs. A 0 is only written to a view when its apply
        // mask also hits, and since the apply masks equal the compute masks, no stale 0 is ever
        // applied.
        int leftPanelColor = 0;
        int fontPanelVisibility = 0;
        int bottomPanelColor = 0;
        int alignPanelVisibility = 0;
        int opacityPanelColor = 0;
        int bottomBarColor = 0;
        int shapePanelColor = 0;
        int actionBarColor = 0;
        int arrowPanelColor = 0;
        int footerColor = 0;
        int textPanelColor = 0;
        int rotatePanelColor = 0;
        int overlayLayoutColor = 0;
        int fillPanelColor = 0;
        int flipPanelColor = 0;
        int textSizePanelVisibility = 0;
        int cropPanelColor = 0;
        int strokePanelColor = 0;
        int brushPanelColor = 0;
        int panelLayoutVisibility = 0;
        int rotateButtonTint = 0;
        int hintLabelColor = 0;
        int titleLabelColor = 0;
        int undoButtonTint = 0;
        int lineWidthPanelColor = 0;
        int imageContainerColor = 0;

        // 0x27ffff covers bits 0 to 17, the viewModel bit and the everything bit. The LiveData
        // blocks are therefore skipped when only cropVisible or toolbarVisible changed.
        if ((dirtyFlags & 0x27ffffL) != 0) {
            // isHidden is handled in two stages. This block only records whether the value is
            // null; the colour is chosen later, once that is known.
            if ((dirtyFlags & 0x240001L) != 0) {
                MutableLiveData<Boolean> viewModelIsHidden = null;
                if (viewModel != null) {
                    viewModelIsHidden = viewModel.isHidden;
                }
                // Moves the field-0 observer to the current LiveData, or drops it when the model
                // or the LiveData is null. That keeps onFieldChange tied to whichever model is
                // bound now.
                updateLiveDataRegistration(0, viewModelIsHidden);
                if (viewModelIsHidden != null) {
                    viewModelIsHiddenValue = viewModelIsHidden.getValue();
                }
                // A non-null value sets marker 0x4000000000, which gates the imageContainer
                // computation further down. The null case is carried by viewModelIsHiddenNull
                // instead.
                viewModelIsHiddenNull = viewModelIsHiddenValue == null;
                if ((dirtyFlags & 0x240001L) != 0) {
                    if (viewModelIsHiddenNull) {
                        dirtyFlags |= 0x8000000000L;
                    } else {
                        dirtyFlags |= 0x4000000000L;
                    }
                }
            }
            // isSaving drives two views. For example, with no model the value unboxes to false,
            // giving fontPanel GONE and a transparent leftPanel. A TRUE value gives VISIBLE and
            // the focus colour.
            if ((dirtyFlags & 0x240002L) != 0) {
                MutableLiveData<Boolean> viewModelIsSaving = null;
                if (viewModel != null) {
                    viewModelIsSaving = viewModel.isSaving;
                }
                updateLiveDataRegistration(1, viewModelIsSaving);
                // safeUnbox turns a null Boolean into false, so a missing LiveData or an unset
                // value behaves like false.
                boolean viewModelIsSavingValue = ViewDataBinding.safeUnbox(viewModelIsSaving != null ? viewModelIsSaving.getValue() : null);
                if ((dirtyFlags & 0x240002L) != 0) {
                    if (viewModelIsSavingValue) {
                        dirtyFlags |= 0x80000000L;
                        dirtyFlags |= 0x20000000000000L;
                    } else {
                        dirtyFlags |= 0x40000000L;
                        dirtyFlags |= 0x10000000000000L;
                    }
                }
                fontPanelVisibility = viewModelIsSavingValue ? View.VISIBLE : View.GONE;
                leftPanelColor = getColorFromResource(leftPanel, viewModelIsSavingValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isDeleting drives both bottomPanel's background and alignPanel's visibility. Both
            // are written later under the same 0x240004 mask.
            if ((dirtyFlags & 0x240004L) != 0) {
                MutableLiveData<Boolean> viewModelIsDeleting = null;
                if (viewModel != null) {
                    viewModelIsDeleting = viewModel.isDeleting;
                }
                updateLiveDataRegistration(2, viewModelIsDeleting);
                boolean viewModelIsDeletingValue = ViewDataBinding.safeUnbox(viewModelIsDeleting != null ? viewModelIsDeleting.getValue() : null);
                if ((dirtyFlags & 0x240004L) != 0) {
                    if (viewModelIsDeletingValue) {
                        dirtyFlags |= 0x2000000000000L;
                        dirtyFlags |= 0x80000000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000000L;
                        dirtyFlags |= 0x40000000000000L;
                    }
                }
                bottomPanelColor = getColorFromResource(bottomPanel, viewModelIsDeletingValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
                alignPanelVisibility = viewModelIsDeletingValue ? View.VISIBLE : View.GONE;
            }
            // isCancelled feeds only opacityPanel's background, so no marker bits are needed.
            if ((dirtyFlags & 0x240010L) != 0) {
                MutableLiveData<Boolean> viewModelIsCancelled = null;
                if (viewModel != null) {
                    viewModelIsCancelled = viewModel.isCancelled;
                }
                updateLiveDataRegistration(4, viewModelIsCancelled);
                opacityPanelColor = getColorFromResource(opacityPanel,
                        ViewDataBinding.safeUnbox(viewModelIsCancelled != null ? viewModelIsCancelled.getValue() : null) ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isLocked feeds bottomBar's background. The marker bits set here are not consulted
            // later in this pass.
            if ((dirtyFlags & 0x240020L) != 0) {
                MutableLiveData<Boolean> viewModelIsLocked = null;
                if (viewModel != null) {
                    viewModelIsLocked = viewModel.isLocked;
                }
                updateLiveDataRegistration(5, viewModelIsLocked);
                boolean viewModelIsLockedValue = ViewDataBinding.safeUnbox(viewModelIsLocked != null ? viewModelIsLocked.getValue() : null);
                if ((dirtyFlags & 0x240020L) != 0) {
                    if (viewModelIsLockedValue) {
                        dirtyFlags |= 0x80000000000L;
                    } else {
                        dirtyFlags |= 0x40000000000L;
                    }
                }
                bottomBarColor = getColorFromResource(bottomBar, viewModelIsLockedValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isFocused feeds shapePanel's background.
            if ((dirtyFlags & 0x240040L) != 0) {
                MutableLiveData<Boolean> viewModelIsFocused = null;
                if (viewModel != null) {
                    viewModelIsFocused = viewModel.isFocused;
                }
                updateLiveDataRegistration(6, viewModelIsFocused);
                boolean viewModelIsFocusedValue = ViewDataBinding.safeUnbox(viewModelIsFocused != null ? viewModelIsFocused.getValue() : null);
                if ((dirtyFlags & 0x240040L) != 0) {
                    if (viewModelIsFocusedValue) {
                        dirtyFlags |= 0x8000000L;
                    } else {
                        dirtyFlags |= 0x4000000L;
                    }
                }
                shapePanelColor = getColorFromResource(shapePanel, viewModelIsFocusedValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isReady feeds actionBar's background.
            if ((dirtyFlags & 0x240080L) != 0) {
                MutableLiveData<Boolean> viewModelIsReady = null;
                if (viewModel != null) {
                    viewModelIsReady = viewModel.isReady;
                }
                updateLiveDataRegistration(7, viewModelIsReady);
                boolean viewModelIsReadyValue = ViewDataBinding.safeUnbox(viewModelIsReady != null ? viewModelIsReady.getValue() : null);
                if ((dirtyFlags & 0x240080L) != 0) {
                    if (viewModelIsReadyValue) {
                        dirtyFlags |= 0x800000000000000L;
                    } else {
                        dirtyFlags |= 0x400000000000000L;
                    }
                }
                actionBarColor = getColorFromResource(actionBar, viewModelIsReadyValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isSubmitted feeds only arrowPanel's background.
            if ((dirtyFlags & 0x240100L) != 0) {
                MutableLiveData<Boolean> viewModelIsSubmitted = null;
                if (viewModel != null) {
                    viewModelIsSubmitted = viewModel.isSubmitted;
                }
                updateLiveDataRegistration(8, viewModelIsSubmitted);
                arrowPanelColor = getColorFromResource(arrowPanel,
                        ViewDataBinding.safeUnbox(viewModelIsSubmitted != null ? viewModelIsSubmitted.getValue() : null) ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isChanged feeds footer's background.
            if ((dirtyFlags & 0x240200L) != 0) {
                MutableLiveData<Boolean> viewModelIsChanged = null;
                if (viewModel != null) {
                    viewModelIsChanged = viewModel.isChanged;
                }
                updateLiveDataRegistration(9, viewModelIsChanged);
                boolean viewModelIsChangedValue = ViewDataBinding.safeUnbox(viewModelIsChanged != null ? viewModelIsChanged.getValue() : null);
                if ((dirtyFlags & 0x240200L) != 0) {
                    if (viewModelIsChangedValue) {
                        dirtyFlags |= 0x800000000000L;
                    } else {
                        dirtyFlags |= 0x400000000000L;
                    }
                }
                footerColor = getColorFromResource(footer, viewModelIsChangedValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isSelected feeds only textPanel's background.
            if ((dirtyFlags & 0x240400L) != 0) {
                MutableLiveData<Boolean> viewModelIsSelected = null;
                if (viewModel != null) {
                    viewModelIsSelected = viewModel.isSelected;
                }
                updateLiveDataRegistration(10, viewModelIsSelected);
                textPanelColor = getColorFromResource(textPanel,
                        ViewDataBinding.safeUnbox(viewModelIsSelected != null ? viewModelIsSelected.getValue() : null) ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isEnabled feeds rotatePanel's background.
            if ((dirtyFlags & 0x240800L) != 0) {
                MutableLiveData<Boolean> viewModelIsEnabled = null;
                if (viewModel != null) {
                    viewModelIsEnabled = viewModel.isEnabled;
                }
                updateLiveDataRegistration(11, viewModelIsEnabled);
                boolean viewModelIsEnabledValue = ViewDataBinding.safeUnbox(viewModelIsEnabled != null ? viewModelIsEnabled.getValue() : null);
                if ((dirtyFlags & 0x240800L) != 0) {
                    if (viewModelIsEnabledValue) {
                        dirtyFlags |= 0x800000000L;
                    } else {
                        dirtyFlags |= 0x400000000L;
                    }
                }
                rotatePanelColor = getColorFromResource(rotatePanel, viewModelIsEnabledValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isRequired feeds overlayLayout's background, through the bit-12 mask 0x241000.
            if ((dirtyFlags & 0x241000L) != 0) {
                MutableLiveData<Boolean> viewModelIsRequired = null;
                if (viewModel != null) {
                    viewModelIsRequired = viewModel.isRequired;
                }
                updateLiveDataRegistration(12, viewModelIsRequired);
                boolean viewModelIsRequiredValue = ViewDataBinding.safeUnbox(viewModelIsRequired != null ? viewModelIsRequired.getValue() : null);
                if ((dirtyFlags & 0x241000L) != 0) {
                    if (viewModelIsRequiredValue) {
                        dirtyFlags |= 0x8000000000000L;
                    } else {
                        dirtyFlags |= 0x4000000000000L;
                    }
                }
                overlayLayoutColor = getColorFromResource(overlayLayout, viewModelIsRequiredValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isRefreshing feeds fillPanel's background.
            if ((dirtyFlags & 0x242000L) != 0) {
                MutableLiveData<Boolean> viewModelIsRefreshing = null;
                if (viewModel != null) {
                    viewModelIsRefreshing = viewModel.isRefreshing;
                }
                updateLiveDataRegistration(13, viewModelIsRefreshing);
                boolean viewModelIsRefreshingValue = ViewDataBinding.safeUnbox(viewModelIsRefreshing != null ? viewModelIsRefreshing.getValue() : null);
                if ((dirtyFlags & 0x242000L) != 0) {
                    if (viewModelIsRefreshingValue) {
                        dirtyFlags |= 0x200000000000000L;
                    } else {
                        dirtyFlags |= 0x100000000000000L;
                    }
                }
                fillPanelColor = getColorFromResource(fillPanel, viewModelIsRefreshingValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isEditing drives flipPanel's background and textSizePanel's visibility together;
            // both are applied under 0x244000.
            if ((dirtyFlags & 0x244000L) != 0) {
                MutableLiveData<Boolean> viewModelIsEditing = null;
                if (viewModel != null) {
                    viewModelIsEditing = viewModel.isEditing;
                }
                updateLiveDataRegistration(14, viewModelIsEditing);
                boolean viewModelIsEditingValue = ViewDataBinding.safeUnbox(viewModelIsEditing != null ? viewModelIsEditing.getValue() : null);
                if ((dirtyFlags & 0x244000L) != 0) {
                    if (viewModelIsEditingValue) {
                        dirtyFlags |= 0x2000000000L;
                        dirtyFlags |= 0x20000000000L;
                    } else {
                        dirtyFlags |= 0x1000000000L;
                        dirtyFlags |= 0x10000000000L;
                    }
                }
                textSizePanelVisibility = viewModelIsEditingValue ? View.VISIBLE : View.GONE;
                flipPanelColor = getColorFromResource(flipPanel, viewModelIsEditingValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // The mask includes bit 8 of isExpanded because lineWidthPanel depends on both flags.
            // isValid chooses between the null branch and isExpanded's value.
            if ((dirtyFlags & 0x248008L) != 0) {
                MutableLiveData<Boolean> viewModelIsValid = null;
                if (viewModel != null) {
                    viewModelIsValid = viewModel.isValid;
                }
                updateLiveDataRegistration(15, viewModelIsValid);
                Boolean viewModelIsValidValue = null;
                if (viewModelIsValid != null) {
                    viewModelIsValidValue = viewModelIsValid.getValue();
                }
                // The narrower mask leaves out bit 8, so cropPanel is recomputed only when
                // isValid, the model or everything changed. A change to isExpanded alone skips
                // this and also skips cropPanel's apply step below.
                if ((dirtyFlags & 0x248000L) != 0) {
                    boolean viewModelIsValidBoolean = ViewDataBinding.safeUnbox(viewModelIsValidValue);
                    if ((dirtyFlags & 0x248000L) != 0) {
                        if (viewModelIsValidBoolean) {
                            dirtyFlags |= 0x200000000000L;
                        } else {
                            dirtyFlags |= 0x100000000000L;
                        }
                    }
                    if (viewModelIsValidBoolean) {
                        cropPanelColor = getColorFromResource(cropPanel, ResourceIds.color.image_editor_background_focus);
                    } else {
                        cropPanelColor = getColorFromResource(cropPanel, ResourceIds.color.image_editor_background_transparent);
                    }
                }
                // A non-null value sets marker 0x400000, which enables the isExpanded block
                // further down. A null value sets 0x800000 and leaves viewModelIsValidNull true
                // for the later fallback.
                viewModelIsValidNull = viewModelIsValidValue == null;
                if ((dirtyFlags & 0x248008L) != 0) {
                    if (viewModelIsValidNull) {
                        dirtyFlags |= 0x800000L;
                    } else {
                        dirtyFlags |= 0x400000L;
                    }
                }
            }
            // isCompleted feeds strokePanel's background.
            if ((dirtyFlags & 0x250000L) != 0) {
                MutableLiveData<Boolean> viewModelIsCompleted = null;
                if (viewModel != null) {
                    viewModelIsCompleted = viewModel.isCompleted;
                }
                updateLiveDataRegistration(16, viewModelIsCompleted);
                boolean viewModelIsCompletedValue = ViewDataBinding.safeUnbox(viewModelIsCompleted != null ? viewModelIsCompleted.getValue() : null);
                if ((dirtyFlags & 0x250000L) != 0) {
                    if (viewModelIsCompletedValue) {
                        dirtyFlags |= 0x2000000L;
                    } else {
                        dirtyFlags |= 0x1000000L;
                    }
                }
                strokePanelColor = getColorFromResource(strokePanel, viewModelIsCompletedValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
            }
            // isVisible drives both brushPanel's background and panelLayout's visibility. With no
            // model both fall back to transparent and GONE.
            if ((dirtyFlags & 0x260000L) != 0) {
                MutableLiveData<Boolean> viewModelIsVisible = null;
                if (viewModel != null) {
                    viewModelIsVisible = viewModel.isVisible;
                }
                updateLiveDataRegistration(17, viewModelIsVisible);
                boolean viewModelIsVisibleValue = ViewDataBinding.safeUnbox(viewModelIsVisible != null ? viewModelIsVisible.getValue() : null);
                if ((dirtyFlags & 0x260000L) != 0) {
                    if (viewModelIsVisibleValue) {
                        dirtyFlags |= 0x200000000L;
                        dirtyFlags |= 0x8000000000000000L;
                    } else {
                        dirtyFlags |= 0x100000000L;
                        dirtyFlags |= 0x4000000000000000L;
                    }
                }
                brushPanelColor = getColorFromResource(brushPanel, viewModelIsVisibleValue ?
                        ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
                panelLayoutVisibility = viewModelIsVisibleValue ? View.VISIBLE : View.GONE;
            }
        }
        // Mask 0x280000 means cropVisible changed or everything is dirty. For example, cropVisible
        // TRUE gives the active tint to both rotateButton and hintLabel, and FALSE or null gives
        // the inactive one.
        if ((dirtyFlags & 0x280000L) != 0) {
            boolean cropVisibleBoolean = ViewDataBinding.safeUnbox(cropVisible);
            rotateButtonTint = getColorFromResource(rotateButton, cropVisibleBoolean ?
                    ResourceIds.color.image_editor_tint_active : ResourceIds.color.image_editor_tint_inactive);
            hintLabelColor = getColorFromResource(hintLabel, cropVisibleBoolean ?
                    ResourceIds.color.image_editor_tint_active : ResourceIds.color.image_editor_tint_inactive);
        }
        // Mask 0x300000 means toolbarVisible changed or everything is dirty. The value picks the
        // active or inactive colour for both titleLabel and undoButton.
        if ((dirtyFlags & 0x300000L) != 0) {
            boolean toolbarVisibleBoolean = ViewDataBinding.safeUnbox(toolbarVisible);
            if ((dirtyFlags & 0x300000L) != 0) {
                if (toolbarVisibleBoolean) {
                    dirtyFlags |= 0x20000000L;
                } else {
                    dirtyFlags |= 0x10000000L;
                }
            }
            if (toolbarVisibleBoolean) {
                titleLabelColor = getColorFromResource(titleLabel, ResourceIds.color.image_editor_tint_active);
            } else {
                titleLabelColor = getColorFromResource(titleLabel, ResourceIds.color.image_editor_tint_inactive);
            }
            undoButtonTint = getColorFromResource(undoButton, toolbarVisibleBoolean ?
                    ResourceIds.color.image_editor_tint_active : ResourceIds.color.image_editor_tint_inactive);
        }
        // only reached while the isValid value is not null
        if ((dirtyFlags & 0x400000L) != 0) {
            // isExpanded is read, and its field-3 registration refreshed, only on this branch.
            // While isValid is null, local field 3 keeps whatever registration an earlier pass
            // left.
            MutableLiveData<Boolean> viewModelIsExpanded = null;
            if (viewModel != null) {
                viewModelIsExpanded = viewModel.isExpanded;
            }
            updateLiveDataRegistration(3, viewModelIsExpanded);
            boolean viewModelIsExpandedValue = ViewDataBinding.safeUnbox(viewModelIsExpanded != null ? viewModelIsExpanded.getValue() : null);
            if ((dirtyFlags & 0x400000L) != 0) {
                if (viewModelIsExpandedValue) {
                    dirtyFlags |= 0x2000000000000000L;
                } else {
                    dirtyFlags |= 0x1000000000000000L;
                }
            }
            // For example, with isValid non-null and isExpanded TRUE the colour is focus.
            // isExpanded FALSE or null gives transparent.
            lineWidthPanelColor = getColorFromResource(lineWidthPanel, viewModelIsExpandedValue ?
                    ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
        }
        // only reached while the isHidden value is not null
        if ((dirtyFlags & 0x4000000000L) != 0) {
            // Here the value is known to be non-null: TRUE picks focus and FALSE picks
            // transparent.
            imageContainerColor = getColorFromResource(imageContainer,
                    ViewDataBinding.safeUnbox(viewModelIsHiddenValue) ?
                            ResourceIds.color.image_editor_background_focus : ResourceIds.color.image_editor_background_transparent);
        }

        // a null isValid value shows the focus background on the line width panel
        if ((dirtyFlags & 0x248008L) != 0) {
            // Only the null case is set here; the non-null case was already filled by the
            // isExpanded block. With no model at all, isValid is null, so lineWidthPanel shows
            // focus while cropPanel unboxes null to false and shows transparent.
            if (viewModelIsValidNull) {
                lineWidthPanelColor = getColorFromResource(lineWidthPanel, ResourceIds.color.image_editor_background_focus);
            }
        } else {
            lineWidthPanelColor = 0;
        }
        // a null isHidden value shows the focus background on the image container
        if ((dirtyFlags & 0x240001L) != 0) {
            // Combined result for imageContainer: a null value gives focus, TRUE gives focus, and
            // only FALSE gives transparent. With no model bound the container therefore shows the
            // focus background.
            if (viewModelIsHiddenNull) {
                imageContainerColor = getColorFromResource(imageContainer, ResourceIds.color.image_editor_background_focus);
            }
        } else {
            imageContainerColor = 0;
        }
        // The apply phase writes a view only when the snapshot hit its mask. Views outside every
        // hit mask keep whatever they showed before, so a rebind never resets them.
        if ((dirtyFlags & 0x240001L) != 0) {
            ViewBindingAdapter.setBackground(imageContainer, Converters.convertColorToDrawable(imageContainerColor));
        }
        if ((dirtyFlags & 0x240020L) != 0) {
            ViewBindingAdapter.setBackground(bottomBar, Converters.convertColorToDrawable(bottomBarColor));
        }
        if ((dirtyFlags & 0x300000L) != 0) {
            // The image tint list is available only from API 21. On older devices the undo button
            // keeps its previous tint, while the title colour below is still applied.
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                undoButton.setImageTintList(ColorStateList.valueOf(undoButtonTint));
            }
            titleLabel.setTextColor(titleLabelColor);
        }
        if ((dirtyFlags & 0x260000L) != 0) {
            // panelLayout's visibility and brushPanel's background share isVisible's mask, so they
            // always change together.
            this.panelLayout.setVisibility(panelLayoutVisibility);
            ViewBindingAdapter.setBackground(brushPanel, Converters.convertColorToDrawable(brushPanelColor));
        }
        if ((dirtyFlags & 0x240400L) != 0) {
            ViewBindingAdapter.setBackground(textPanel, Converters.convertColorToDrawable(textPanelColor));
        }
        if ((dirtyFlags & 0x240200L) != 0) {
            ViewBindingAdapter.setBackground(footer, Converters.convertColorToDrawable(footerColor));
        }
        if ((dirtyFlags & 0x240800L) != 0) {
            ViewBindingAdapter.setBackground(rotatePanel, Converters.convertColorToDrawable(rotatePanelColor));
        }
        if ((dirtyFlags & 0x280000L) != 0) {
            // Same API 21 guard for rotateButton. hintLabel's text colour is set on every API
            // level.
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                rotateButton.setImageTintList(ColorStateList.valueOf(rotateButtonTint));
            }
            hintLabel.setTextColor(hintLabelColor);
        }
        // flipPanel's background and textSizePanel's visibility both come from isEditing.
        if ((dirtyFlags & 0x244000L) != 0) {
            ViewBindingAdapter.setBackground(flipPanel, Converters.convertColorToDrawable(flipPanelColor));
            textSizePanel.setVisibility(textSizePanelVisibility);
        }
        // Uses the narrower isValid mask, matching the block that computed cropPanelColor, so a
        // value left at 0 is never applied.
        if ((dirtyFlags & 0x248000L) != 0) {
            ViewBindingAdapter.setBackground(cropPanel, Converters.convertColorToDrawable(cropPanelColor));
        }
        // Uses the wide mask so that a change to either isValid or isExpanded repaints
        // lineWidthPanel.
        if ((dirtyFlags & 0x248008L) != 0) {
            ViewBindingAdapter.setBackground(lineWidthPanel, Converters.convertColorToDrawable(lineWidthPanelColor));
        }
        if ((dirtyFlags & 0x240040L) != 0) {
            ViewBindingAdapter.setBackground(shapePanel, Converters.convertColorToDrawable(shapePanelColor));
        }
        if ((dirtyFlags & 0x242000L) != 0) {
            ViewBindingAdapter.setBackground(fillPanel, Converters.convertColorToDrawable(fillPanelColor));
        }
        if ((dirtyFlags & 0x250000L) != 0) {
            ViewBindingAdapter.setBackground(strokePanel, Converters.convertColorToDrawable(strokePanelColor));
        }
        if ((dirtyFlags & 0x240010L) != 0) {
            ViewBindingAdapter.setBackground(opacityPanel, Converters.convertColorToDrawable(opacityPanelColor));
        }
        if ((dirtyFlags & 0x240100L) != 0) {
            ViewBindingAdapter.setBackground(arrowPanel, Converters.convertColorToDrawable(arrowPanelColor));
        }
        // isSaving's two outputs are written together: fontPanel's visibility first, then
        // leftPanel's background.
        if ((dirtyFlags & 0x240002L) != 0) {
            this.fontPanel.setVisibility(fontPanelVisibility);
            ViewBindingAdapter.setBackground(leftPanel, Converters.convertColorToDrawable(leftPanelColor));
        }
        // isDeleting's two outputs are written together: alignPanel's visibility and bottomPanel's
        // background.
        if ((dirtyFlags & 0x240004L) != 0) {
            this.alignPanel.setVisibility(alignPanelVisibility);
            ViewBindingAdapter.setBackground(bottomPanel, Converters.convertColorToDrawable(bottomPanelColor));
        }
        if ((dirtyFlags & 0x240080L) != 0) {
            ViewBindingAdapter.setBackground(actionBar, Converters.convertColorToDrawable(actionBarColor));
        }
        // Last write of the pass. Nothing after it re-checks the flags; changes that arrived
        // meanwhile have already set fresh bits and scheduled another pass.
        if ((dirtyFlags & 0x241000L) != 0) {
            ViewBindingAdapter.setBackground(overlayLayout, Converters.convertColorToDrawable(overlayLayoutColor));
        }
    }
}
