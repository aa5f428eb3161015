/*
 * Concrete binding for a layout whose LinearLayoutCompat root includes annotation_tool_bar_layout
 * and holds an AnnotationView inside a RelativeLayout. mapBindings fills a four-slot array (root,
 * included toolbar binding, container, annotation view) that the private constructor hands to
 * AnnotationEditBinding. mDirtyFlags tracks pending work: invalidateAll sets it to 2, a
 * whole-object change ORs in 1, and executeBindings clears it and rebinds the toolbar.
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

public class EditImageFragmentBindingImpl extends AnnotationEditBinding {

    private long mDirtyFlags = -1;

    private final LinearLayoutCompat rootView;

    private static final ViewDataBinding.IncludedLayouts includeBindings;

    private static final SparseIntArray viewIdMap;

    static {
        includeBindings = new ViewDataBinding.IncludedLayouts();
        // The include sits in slot 0, the root, and puts the toolbar binding in slot 1; the map
        // places the container in slot 2 and the annotation view in slot 3, hence 4 slots.
        includeBindings.setIncludes(0, new String[]{"annotation_tool_bar_layout"}, new int[]{1}, new int[]{com.beltalia.emismobile.templates.ResourceIds.Layout2.annotationToolBarLayout});
        viewIdMap = new SparseIntArray();
        viewIdMap.put(com.beltalia.emismobile.templates.ResourceIds.ViewIds.annotationContainer, 2);
        viewIdMap.put(com.beltalia.emismobile.templates.ResourceIds.ViewIds.annotationView, 3);
    }

    public EditImageFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includeBindings, viewIdMap));
    }

    private EditImageFragmentBindingImpl(DataBindingComponent dataComponent, View root, Object[] objects) {
        super(dataComponent, root, (EditImageToolsBinding) objects[1], (AnnotationView) objects[3], (RelativeLayout) objects[2]);
        // Registers the toolbar as a child binding so it is rebound together with this one.
        setContainedBinding(toolbarBinding);

        rootView = (LinearLayoutCompat) objects[0];
        // Clears the root's layout tag once mapping is done; setRootTag then ties this binding to
        // root.
        rootView.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2;
        }
        toolbarBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Pending if this binding's own flags or the included toolbar still have work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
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
                // For example, 2 after invalidateAll becomes 3 here; executeBindings resets it to
                // 0.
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
