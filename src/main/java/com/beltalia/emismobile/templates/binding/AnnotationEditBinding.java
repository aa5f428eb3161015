package com.beltalia.emismobile.templates.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.templates.customview.drawingView.AnnotationView;

/**
 * Base binding for a layout that combines the annotation toolbar, as a nested
 * EditImageToolsBinding, with an AnnotationView inside a RelativeLayout.
 */
public abstract class AnnotationEditBinding extends ViewDataBinding {

    public final EditImageToolsBinding toolbarBinding;
    public final AnnotationView annotationView;
    public final RelativeLayout container;

    protected AnnotationEditBinding(Object bindingComponent, View root, EditImageToolsBinding toolbarBinding,
            AnnotationView annotationView,
            RelativeLayout container) {
        // One local field slot, matching the single case 0 the subclasses handle.
        super(bindingComponent, root, 1);
        this.toolbarBinding = toolbarBinding;
        this.annotationView = annotationView;
        this.container = container;
    }
}
