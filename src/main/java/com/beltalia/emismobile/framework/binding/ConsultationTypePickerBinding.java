/*
 * Inflates the consultation type picker layout and looks up its views once, keeping them in final
 * fields for the picker code. Callers go through inflate, which builds the view tree and hands its
 * root to the private constructor.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.R;
import com.beltalia.emismobile.framework.components.EmisMobileEditText;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * The consultation type picker's views (layout consultation_type_picker): close button, info text,
 * search field, list of types, and the empty / no-results texts.
 */
public final class ConsultationTypePickerBinding {
    private final LinearLayout root;
    public final EmisTextView uploadingListView;
    public final EmisTextView infoText;
    public final EmisMobileEditText searchText;
    public final EmisTextView emptyText;
    public final EmisTextView noResultsText;
    public final EmisRecyclerView conditionList;

    /**
     * Each lookup searches only below root. findViewById returns null for an id the layout lacks,
     * so a missing id leaves that field null instead of failing here.
     */
    private ConsultationTypePickerBinding(LinearLayout root) {
        this.root = root;
        uploadingListView = root.findViewById(R.id.uploadingListView);
        infoText = root.findViewById(R.id.consultation_type_info_text);
        searchText = root.findViewById(R.id.consultation_type_search);
        emptyText = root.findViewById(R.id.consultation_type_empty_text);
        noResultsText = root.findViewById(R.id.consultation_type_no_results_text);
        conditionList = root.findViewById(R.id.consultation_type_list);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static ConsultationTypePickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own root, which the cast to
        // LinearLayout needs, and passing parent still gives it the parent's layout parameters.
        // Attaching is done by hand afterwards, and parent must then be non-null.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.consultation_type_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ConsultationTypePickerBinding(root);
    }
}
