/*
 * Binds the image editor's tool bar layout to a DrawingStateViewModel through hand-managed
 * LiveData observation rather than generated observable fields. The constructor maps the layout's
 * views into fields by slot index. A view model and a lifecycle owner, set in either order, make
 * each boolean flag of the view model call invalidateAll when it changes. executeBindings then
 * reads every flag and sets tool backgrounds, option-row visibility, and the dimming of the
 * pen-size and delete-shape buttons. A lock guards the dirty flag, so a change that arrives during
 * a bind pass schedules another pass.
 */
package com.beltalia.emismobile.templates.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.beltalia.emismobile.templates.BR;
import com.beltalia.emismobile.templates.ResourceIds;
import com.beltalia.emismobile.templates.R;
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel;

/**
 * Binding of annotation_tool_bar_layout, the image editor's tool bar. It shows the chosen tool,
 * colour and pen size as highlighted, and each menu's options row while that menu is open, as the
 * view model's flags say.
 */
public class EditImageToolsBinding extends ViewDataBinding {

    /**
     * Maps each view id in IDS to its slot in the array that mapBindings fills. The constructor
     * reads the slots back in the same order.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * The order here must match the cast order in the private constructor. Inserting a view in one
     * place but not the other shifts every later field onto the wrong view, or causes a
     * ClassCastException.
     */
    private static final int[] IDS = {
            R.id.free_sketch_layout, R.id.line_layout, R.id.shape_menu_layout, R.id.text_menu_layout,
            R.id.pen_size_menu_layout, R.id.pen_size_label, R.id.colour_menu_layout, R.id.colour_indicator,
            R.id.delete_shape_layout, R.id.shape_options_layout, R.id.rectangle_layout, R.id.filled_rectangle_layout,
            R.id.ellipse_layout, R.id.filled_ellipse_layout, R.id.text_options_layout, R.id.add_text_layout,
            R.id.font_spinner, R.id.font_size_spinner, R.id.pen_size_options_layout, R.id.pen_size_2_layout,
            R.id.pen_size_3_layout, R.id.pen_size_4_layout, R.id.pen_size_5_layout, R.id.pen_size_7_layout,
            R.id.pen_size_10_layout, R.id.pen_size_13_layout, R.id.colour_options_layout, R.id.colour_option_1,
            R.id.colour_option_2, R.id.colour_option_3, R.id.colour_option_4, R.id.colour_option_5};

    static {
        // Slot 0 is the root; the views with ids follow in the order above.
        for (int i = 0; i < IDS.length; i++) {
            // The loop adds one to each index because slot 0 is the root. With 32 ids,
            // free_sketch_layout goes to slot 1 and colour_option_5 to slot 32, so mapBindings
            // needs 33 slots.
            viewIdMap.put(IDS[i], i + 1);
        }
    }

    public final LinearLayout freeSketchLayout;
    public final LinearLayout lineLayout;
    public final LinearLayout shapeMenuLayout;
    public final LinearLayout textMenuLayout;
    public final LinearLayout penSizeMenuLayout;
    public final TextView penSizeLabel;
    public final LinearLayout colourMenuLayout;
    public final ImageView colourIndicator;
    public final LinearLayout deleteShapeLayout;
    public final LinearLayout shapeOptionsLayout;
    public final LinearLayout rectangleLayout;
    public final LinearLayout filledRectangleLayout;
    public final LinearLayout ellipseLayout;
    public final LinearLayout filledEllipseLayout;
    public final LinearLayout textOptionsLayout;
    public final LinearLayout addTextLayout;
    public final AppCompatSpinner fontSpinner;
    public final AppCompatSpinner fontSizeSpinner;
    public final LinearLayout penSizeOptionsLayout;
    public final LinearLayout penSize2Layout;
    public final LinearLayout penSize3Layout;
    public final LinearLayout penSize4Layout;
    public final LinearLayout penSize5Layout;
    public final LinearLayout penSize7Layout;
    public final LinearLayout penSize10Layout;
    public final LinearLayout penSize13Layout;
    public final LinearLayout colourOptionsLayout;
    public final ImageView colourOption1;
    public final ImageView colourOption2;
    public final ImageView colourOption3;
    public final ImageView colourOption4;
    public final ImageView colourOption5;

    private DrawingStateViewModel viewModel;
    /**
     * Both dim states start from defaults. Before any setter runs, the pen-size button is drawn at
     * alpha 1 and the delete-shape button at 0.4.
     */
    private boolean penSizeEnabled = true;
    private boolean shapeSelected;
    /**
     * Starts true so that hasPendingBindings reports work before the first bind.
     */
    private boolean dirty = true;

    public EditImageToolsBinding(DataBindingComponent bindingComponent, View root) {
        // Passes IDS.length + 1 slots for the root plus the 32 mapped views. The null means no
        // include layouts are mapped.
        this(bindingComponent, root, mapBindings(bindingComponent, root, IDS.length + 1, null, viewIdMap));
    }

    private EditImageToolsBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        // The last argument is ViewDataBinding's local field count. Zero means the base class
        // tracks no observables, which is why the LiveData flags are observed by hand in
        // observeViewModel.
        super(bindingComponent, root, 0);
        // Starts at 1 to skip the root in slot 0.
        int i = 1;
        freeSketchLayout = (LinearLayout) views[i++];
        lineLayout = (LinearLayout) views[i++];
        shapeMenuLayout = (LinearLayout) views[i++];
        textMenuLayout = (LinearLayout) views[i++];
        penSizeMenuLayout = (LinearLayout) views[i++];
        penSizeLabel = (TextView) views[i++];
        colourMenuLayout = (LinearLayout) views[i++];
        colourIndicator = (ImageView) views[i++];
        deleteShapeLayout = (LinearLayout) views[i++];
        shapeOptionsLayout = (LinearLayout) views[i++];
        rectangleLayout = (LinearLayout) views[i++];
        filledRectangleLayout = (LinearLayout) views[i++];
        ellipseLayout = (LinearLayout) views[i++];
        filledEllipseLayout = (LinearLayout) views[i++];
        textOptionsLayout = (LinearLayout) views[i++];
        addTextLayout = (LinearLayout) views[i++];
        fontSpinner = (AppCompatSpinner) views[i++];
        fontSizeSpinner = (AppCompatSpinner) views[i++];
        penSizeOptionsLayout = (LinearLayout) views[i++];
        penSize2Layout = (LinearLayout) views[i++];
        penSize3Layout = (LinearLayout) views[i++];
        penSize4Layout = (LinearLayout) views[i++];
        penSize5Layout = (LinearLayout) views[i++];
        penSize7Layout = (LinearLayout) views[i++];
        penSize10Layout = (LinearLayout) views[i++];
        penSize13Layout = (LinearLayout) views[i++];
        colourOptionsLayout = (LinearLayout) views[i++];
        colourOption1 = (ImageView) views[i++];
        colourOption2 = (ImageView) views[i++];
        colourOption3 = (ImageView) views[i++];
        colourOption4 = (ImageView) views[i++];
        // The last view takes slot 32 with no post-increment.
        colourOption5 = (ImageView) views[i];
        // Tags the root with this binding, so that DataBindingUtil.getBinding on the root returns
        // it.
        setRootTag(root);
        // Schedules the first bind. Until a view model is set, that pass returns early.
        invalidateAll();
    }

    /**
     * Rebinds right away from the new view model's current values. Observation starts here only if
     * a lifecycle owner is already set; otherwise setLifecycleOwner starts it later.
     */
    public void setViewModel(DrawingStateViewModel viewModel) {
        this.viewModel = viewModel;
        observeViewModel();
        // Tells property-change listeners registered on this binding that the viewModel property
        // changed.
        notifyPropertyChanged(BR.viewModel);
        invalidateAll();
    }

    public void setPenSizeEnabled(Boolean enabled) {
        // safeUnbox turns null into false. So setPenSizeEnabled(null) dims the pen-size button to
        // 0.4, just as false does.
        penSizeEnabled = safeUnbox(enabled);
        invalidateAll();
    }

    public void setShapeSelected(Boolean selected) {
        // A null argument also counts as false here, which leaves the delete-shape button dimmed.
        shapeSelected = safeUnbox(selected);
        invalidateAll();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Needed because observeViewModel returns without observing while the owner is null.
        // Either setter order ends with the flags observed.
        observeViewModel();
    }

    /** Every flag of the view model rebinds the tool bar when it changes. */
    private void observeViewModel() {
        LifecycleOwner owner = getLifecycleOwner();
        // LiveData.observe needs an owner, and the flags come from the view model, so both must be
        // present before observing.
        if (owner == null || viewModel == null) {
            return;
        }
        for (MutableLiveData<Boolean> flag : flags(viewModel)) {
            // The observer ignores the new value and marks the whole tool bar dirty.
            // executeBindings then rereads every flag, not just the one that changed.
            flag.observe(owner, value -> invalidateAll());
        }
    }

    /**
     * Returns the 18 flags that executeBindings reads: 2 drawing tools, 4 menus, 5 colour options
     * and 7 pen sizes. A flag added to the binding pass must also be added here, or changes to it
     * will not trigger a rebind.
     */
    private static MutableLiveData<Boolean>[] flags(DrawingStateViewModel vm) {
        @SuppressWarnings("unchecked")
        MutableLiveData<Boolean>[] flags = new MutableLiveData[]{vm.getFreeSketchSelected(), vm.getLineSelected(),
                vm.getShapeMenuOpen(), vm.getTextMenuOpen(), vm.getPenSizeMenuOpen(), vm.getColourMenuOpen(),
                vm.getColourOption1Selected(), vm.getColourOption2Selected(), vm.getColourOption3Selected(),
                vm.getColourOption4Selected(), vm.getColourOption5Selected(), vm.getPenSize2Selected(),
                vm.getPenSize3Selected(), vm.getPenSize4Selected(), vm.getPenSize5Selected(), vm.getPenSize7Selected(),
                vm.getPenSize10Selected(), vm.getPenSize13Selected()};
        return flags;
    }

    @Override
    public void invalidateAll() {
        // Writes to dirty happen under this binding's lock, so hasPendingBindings and
        // executeBindings on other threads see a consistent value.
        synchronized (this) {
            dirty = true;
        }
        // Asks ViewDataBinding to schedule executeBindings rather than binding right away, so
        // several flag changes close together can share one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // Clears dirty before reading the flags. An invalidateAll that arrives during the pass
            // sets dirty again and schedules a new pass instead of being lost.
            dirty = false;
        }
        DrawingStateViewModel vm = viewModel;
        // With no view model the views keep their layout state, including the alpha set by any
        // earlier pass.
        if (vm == null) {
            return;
        }
        highlight(freeSketchLayout, vm.getFreeSketchSelected());
        highlight(lineLayout, vm.getLineSelected());
        // Each menu flag drives two views: the menu button's highlight here, and further down the
        // visibility of that menu's options row.
        highlight(shapeMenuLayout, vm.getShapeMenuOpen());
        highlight(textMenuLayout, vm.getTextMenuOpen());
        highlight(penSizeMenuLayout, vm.getPenSizeMenuOpen());
        highlight(colourMenuLayout, vm.getColourMenuOpen());
        show(shapeOptionsLayout, vm.getShapeMenuOpen());
        show(textOptionsLayout, vm.getTextMenuOpen());
        show(penSizeOptionsLayout, vm.getPenSizeMenuOpen());
        show(colourOptionsLayout, vm.getColourMenuOpen());
        highlight(colourOption1, vm.getColourOption1Selected());
        highlight(colourOption2, vm.getColourOption2Selected());
        highlight(colourOption3, vm.getColourOption3Selected());
        highlight(colourOption4, vm.getColourOption4Selected());
        highlight(colourOption5, vm.getColourOption5Selected());
        highlight(penSize2Layout, vm.getPenSize2Selected());
        highlight(penSize3Layout, vm.getPenSize3Selected());
        highlight(penSize4Layout, vm.getPenSize4Selected());
        highlight(penSize5Layout, vm.getPenSize5Selected());
        highlight(penSize7Layout, vm.getPenSize7Selected());
        highlight(penSize10Layout, vm.getPenSize10Selected());
        highlight(penSize13Layout, vm.getPenSize13Selected());
        // Alpha 0.4 shows the pen-size button as disabled. The view stays enabled and still
        // receives clicks.
        penSizeMenuLayout.setAlpha(penSizeEnabled ? 1f : 0.4f);
        deleteShapeLayout.setAlpha(shapeSelected ? 1f : 0.4f);
    }

    private static void highlight(View view, MutableLiveData<Boolean> flag) {
        // A null flag value unboxes to false, so the view gets the transparent background.
        view.setBackgroundColor(getColorFromResource(view, safeUnbox(flag.getValue())
                ? ResourceIds.color.image_editor_background_focus
                : ResourceIds.color.image_editor_background_transparent));
    }

    private static void show(View view, MutableLiveData<Boolean> flag) {
        // GONE, not INVISIBLE, so a closed options row takes up no space in the tool bar.
        view.setVisibility(safeUnbox(flag.getValue()) ? View.VISIBLE : View.GONE);
    }
}
