/*
 * Resolves the dismiss and secondary buttons of empty_template_popup, held as TextViews, from a
 * root given to bind or made by inflate.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout empty_template_popup, looked up by id.
 */
public final class EmptyTemplatePopupBinding {
    private final View root;

    /**
     * Both ids carry an empty_template prefix that the field names drop. A field is null when its
     * id is not found under root.
     */
    public final android.widget.TextView dismissButton;
    public final android.widget.TextView secondaryButton;

    private EmptyTemplatePopupBinding(View root) {
        this.root = root;
        dismissButton = root.findViewById(R.id.empty_template_dismiss_button);
        secondaryButton = root.findViewById(R.id.empty_template_secondary_button);
    }

    public View getRoot() {
        return root;
    }

    public static EmptyTemplatePopupBinding bind(View root) {
        return new EmptyTemplatePopupBinding(root);
    }

    public static EmptyTemplatePopupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.empty_template_popup, parent, attachToParent));
    }
}
