/*
 * Exposes as fields the consultation layout's search field, filter icon and label, expand icon,
 * list, and its empty and no-results views. bind runs the private constructor, which resolves all
 * views once from the given root, and inflate first builds that root from R.layout.consultation.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout consultation, looked up by id.
 */
public final class ConsultationBinding {
    private final View root;

    public final android.widget.TextView emptyView;
    public final android.widget.ImageView expandIcon;
    public final com.beltalia.emismobile.framework.view.EmisImageView filterIcon;
    public final android.widget.TextView filterLabel;
    public final android.widget.LinearLayout listLayout;
    public final android.widget.TextView noResultsView;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    public final com.beltalia.emismobile.framework.components.EmisMobileEditText searchEditText;

    private ConsultationBinding(View root) {
        this.root = root;
        emptyView = root.findViewById(R.id.emptyView);
        expandIcon = root.findViewById(R.id.expandIcon);
        filterIcon = root.findViewById(R.id.filterIcon);
        filterLabel = root.findViewById(R.id.filterLabel);
        listLayout = root.findViewById(R.id.listLayout);
        noResultsView = root.findViewById(R.id.noResultsView);
        recyclerView = root.findViewById(R.id.recyclerView);
        searchEditText = root.findViewById(R.id.searchEditText);
    }

    public View getRoot() {
        return root;
    }

    public static ConsultationBinding bind(View root) {
        return new ConsultationBinding(root);
    }

    /**
     * With attachToParent true and a non-null parent, LayoutInflater.inflate returns the parent.
     * bind then searches from the parent, and getRoot returns the parent rather than the inflated
     * layout's own root.
     */
    public static ConsultationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.consultation, parent, attachToParent));
    }
}
