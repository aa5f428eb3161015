/*
 * Data binding for an annotation layout: a LinearLayoutCompat root containing an included toolbar
 * layout, a RelativeLayout container and an AnnotationView. mapBindings fills a four-slot array
 * from the static include and id tables, and the private constructor casts those slots and passes
 * them up. Pending work is tracked in one dirtyFlags word under the instance lock. invalidateAll
 * and onFieldChange set bits, hasPendingBindings checks them along with the include's own state,
 * and executeBindings resets them and then runs the include's bindings. The lifecycle owner is set
 * on both this binding and the include.
 */
package com.beltalia.emismobile.templates.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;

import com.beltalia.emismobile.templates.BindingIds;
import com.beltalia.emismobile.templates.ResourceIds;
import com.beltalia.emismobile.templates.customview.drawingView.AnnotationView;

public final class AnnotationToolbarBinding extends AnnotationEditBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    private static final SparseIntArray VIEW_IDS;

    // Views.
    private final LinearLayoutCompat toolbar;

    /**
     * Initialised to -1, all bits dirty, until invalidateAll in the constructor replaces it with
     * 0x2.
     */
    private long dirtyFlags = -1L;

    static {
        INCLUDES = new ViewDataBinding.IncludedLayouts();
        // Declares one include inside slot 0 (the root view), tagged annotation_tool_bar_layout,
        // placed in slot 1 and inflated from the toolbar layout resource.
        INCLUDES.setIncludes(0,
                new String[]{"annotation_tool_bar_layout"},
                new int[]{1},
                new int[]{ResourceIds.Layout2.annotationToolBarLayout});

        // Fixes the container at slot 2 and the AnnotationView at slot 3, the indices the
        // constructor casts from.
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(ResourceIds.ViewIds.annotationContainer, 2);
        VIEW_IDS.put(ResourceIds.ViewIds.annotationView, 3);
    }

    public AnnotationToolbarBinding(final DataBindingComponent bindingComponent, final View view) {
        this(
                bindingComponent,
                view,
                mapBindings(
                        bindingComponent,
                        view,
                        4,
                        INCLUDES,
                        VIEW_IDS));
    }

    private AnnotationToolbarBinding(
            final DataBindingComponent bindingComponent,
            final View view,
            final Object[] bindings) {
        super(
                bindingComponent,
                view,
                (EditImageToolsBinding) bindings[1],
                (AnnotationView) bindings[3],
                (RelativeLayout) bindings[2]);

        // Makes this binding the container of the included toolbar binding, so that binding's
        // rebinds go through this one.
        setContainedBinding(toolbarBinding);

        toolbar = (LinearLayoutCompat) bindings[0];
        // Removes the tag data binding used while mapping; setRootTag then stores this binding on
        // the root view.
        toolbar.setTag(null);

        setRootTag(view);
        invalidateAll();
    }

    // Marks everything dirty, including the included toolbar, and requests a rebind.
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }

        toolbarBinding.invalidateAll();
        requestRebind();
    }

    // Whether this binding or the included toolbar still has pending bindings.
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(final LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
        toolbarBinding.setLifecycleOwner(owner);
    }

    // Field change callback; only local field 0 is observed.
    @Override
    public boolean onFieldChange(final int localFieldId, final int fieldId) {
        switch (localFieldId) {
            case 0:
                return onFieldChangeInternal(
                        fieldId);
        }

        return false;
    }

    /**
     * Sets bit 0x1 and reports a change only for BindingIds.propertyNone; other ids return false
     * without touching the flags.
     */
    private boolean onFieldChangeInternal(int fieldId) {
        if (fieldId == BindingIds.propertyNone) {

            synchronized (this) {
                dirtyFlags |= 0x1L;
            }

            return true;
        }

        return false;
    }

    // Clears the dirty flags and executes the included toolbar's bindings.
    @Override
    public void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0x0L;
        }

        executeBindingsOn(
                toolbarBinding);
    }
}
