/*
 * Inflates the service picker layout and resolves its views once into final fields. These are a
 * title, a cancel button and a search field above two lists, one of all services and one of
 * secondary services, each with its own header. Callers use inflate, which creates the tree and
 * passes its root to the private constructor.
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
 * The service picker's views (layout item_picker): title, cancel button, search field, the list of
 * all services with its header and empty text, and the list of secondary services with its header.
 */
public final class ItemPickerBinding {
    private final LinearLayout root;
    public final EmisTextView titleText;
    public final EmisTextView cancelButton;
    public final EmisMobileEditText searchEditText;
    public final EmisTextView allServicesHeader;
    public final EmisRecyclerView allServicesList;
    public final EmisTextView noResultsText;
    public final EmisTextView secondaryServicesHeader;
    public final EmisRecyclerView secondaryServicesList;

    /**
     * Lookups run under root only, and an id missing from item_picker gives a null field rather
     * than an error here.
     */
    private ItemPickerBinding(LinearLayout root) {
        this.root = root;
        titleText = root.findViewById(R.id.item_picker_title);
        cancelButton = root.findViewById(R.id.cancel_button);
        searchEditText = root.findViewById(R.id.service_search_input);
        allServicesHeader = root.findViewById(R.id.all_services_header);
        allServicesList = root.findViewById(R.id.all_services_list);
        noResultsText = root.findViewById(R.id.no_results_text);
        secondaryServicesHeader = root.findViewById(R.id.secondary_services_header);
        secondaryServicesList = root.findViewById(R.id.secondary_services_list);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static ItemPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so inflate returns the new LinearLayout rather than parent. When
        // attachToParent is true, addView adds it afterwards, and parent must then be non-null.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ItemPickerBinding(root);
    }
}
