/*
 * Binding that DataBinderMapperImpl returns for every edit_image_fragment tag. Its
 * LinearLayoutCompat root contains the included annotation_tool_bar_layout and an AnnotationView
 * inside a RelativeLayout container. mapBindings builds a four-element array from the root, and
 * the private constructor casts slots 1, 3 and 2 into the fields of AnnotationEditBinding.
 * Invalidation, dirty checks, lifecycle and execution are all forwarded to the toolbar binding as
 * well, so the two stay in step.
 */
package com.beltalia.emismobile.templates.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.beltalia.emismobile.templates.customview.drawingView.AnnotationView;

public class EditImageFragmentLandBindingImpl extends AnnotationEditBinding {

    private long mDirtyFlags = -1;

    private final LinearLayoutCompat rootView;

    private static final ViewDataBinding.IncludedLayouts includeBindings;

    private static final SparseIntArray viewIdMap;

    static {
        includeBindings = new ViewDataBinding.IncludedLayouts();
        // Slot 0 holds the include, and slot 1 receives the toolbar binding for the given layout
        // id; the map assigns slot 2 to the container and slot 3 to the annotation view.
        includeBindings.setIncludes(0, new String[]{"annotation_tool_bar_layout"}, new int[]{1}, new int[]{com.beltalia.emismobile.templates.ResourceIds.Layout2.annotationToolBarLayout});
        viewIdMap = new SparseIntArray();
        viewIdMap.put(com.beltalia.emismobile.templates.ResourceIds.ViewIds.annotationContainer, 2);
        viewIdMap.put(com.beltalia.emismobile.templates.ResourceIds.ViewIds.annotationView, 3);
    }

    public EditImageFragmentLandBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includeBindings, viewIdMap));
    }

    private EditImageFragmentLandBindingImpl(DataBindingComponent dataComponent, View root, Object[] objects) {
        super(dataComponent, root, (EditImageToolsBinding) objects[1], (AnnotationView) objects[3], (RelativeLayout) objects[2]);
        // Makes the toolbar a contained binding, so executing this binding also executes it.
        setContainedBinding(toolbarBinding);

        rootView = (LinearLayoutCompat) objects[0];
        // The layout tag is only needed while mapping; setRootTag then records this binding on
        // root.
        rootView.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets bit 1 and drops any other bits, so a full rebind is pending.
            mDirtyFlags = 2;
        }
        toolbarBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included toolbar counts as pending here too.
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so observables in the toolbar also follow the same lifecycle.
        toolbarBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeProperty(fieldId);
        }
        return false;
    }

    private boolean onChangeProperty(int propertyId) {
        if (propertyId == com.beltalia.emismobile.templates.BindingIds.propertyNone) {
            synchronized (this) {
                // For example, flags of 0 become 1, which hasPendingBindings then reports.
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(toolbarBinding);
    }
}
