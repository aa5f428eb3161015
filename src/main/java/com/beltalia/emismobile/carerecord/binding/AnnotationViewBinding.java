/*
 * bind looks up five child views of the given root once and keeps them in public fields; inflate
 * inflates annotation_view first. The constructor is private, so these two are the only ways to
 * get an instance.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout annotation_view, looked up by id.
 */
public final class AnnotationViewBinding {
    private final View root;

    public final com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView annotationGrid;
    public final android.widget.TextView annotationText;
    public final android.widget.LinearLayout container;
    public final android.widget.TextView placeholderText;
    public final android.widget.TextView subtitleView;

    private AnnotationViewBinding(View root) {
        this.root = root;
        // findViewById returns null for an id that is not in the layout, and that null is stored
        // here without any error.
        annotationGrid = root.findViewById(R.id.annotationGrid);
        annotationText = root.findViewById(R.id.annotationText);
        container = root.findViewById(R.id.container);
        placeholderText = root.findViewById(R.id.placeholderText);
        subtitleView = root.findViewById(R.id.subtitleView);
    }

    public View getRoot() {
        return root;
    }

    public static AnnotationViewBinding bind(View root) {
        return new AnnotationViewBinding(root);
    }

    /**
     * With attachToParent true, LayoutInflater returns parent rather than the inflated view, so
     * root and every lookup then start from parent.
     */
    public static AnnotationViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.annotation_view, parent, attachToParent));
    }
}
