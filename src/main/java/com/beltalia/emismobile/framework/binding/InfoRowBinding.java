/*
 * Wraps a LinearLayout inflated from info_row and four text views found inside it. getRoot hands
 * the whole row to whatever places it on screen.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.R;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class InfoRowBinding {
    public final LinearLayout container;
    public final EmisTextView labelView;
    public final EmisTextView valueView;
    public final EmisTextView hintView;
    public final EmisTextView actionView;

    public InfoRowBinding(LinearLayout container, EmisTextView labelView, EmisTextView valueView, EmisTextView hintView, EmisTextView actionView) {
        this.container = container;
        this.labelView = labelView;
        this.valueView = valueView;
        this.hintView = hintView;
        this.actionView = actionView;
    }

    public LinearLayout getRoot() {
        return container;
    }

    /** Inflates layout info_row: title (actionView), message (hintView), dismiss (labelView), settings (valueView). */
    public static InfoRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot set to false, inflate returns the row's own root instead of the
        // parent, which the cast depends on; a non-null parent still supplies the layout
        // parameters.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.info_row, parent, false);
        // When attachToParent is true, parent must not be null, because the row is appended as
        // parent's last child.
        if (attachToParent) {
            parent.addView(root);
        }
        // Each id is searched only inside the new row. A missing id gives a null field, and a view
        // of another class throws at the implicit cast.
        return new InfoRowBinding(root, root.findViewById(R.id.actionMode), root.findViewById(R.id.locationSettings),
                root.findViewById(R.id.popup_message), root.findViewById(R.id.popup_title));
    }
}
