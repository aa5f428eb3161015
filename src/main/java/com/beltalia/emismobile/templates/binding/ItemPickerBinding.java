/*
 * Holds the item picker dialog's views in final fields, so code can reach them without repeated
 * lookups. The constructor only stores what it is given; finding or inflating the views is left to
 * whoever calls it.
 */
package com.beltalia.emismobile.templates.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.framework.components.EmisMobileEditText;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the view references of the item picker dialog layout.
 */
public final class ItemPickerBinding {

    // Views.
    public final ConstraintLayout root;
    /**
     * Stored as a separate field from root. Nothing in the constructor checks whether both refer
     * to the same view.
     */
    public final ConstraintLayout rootLayout;
    public final ConstraintLayout listContainer;
    public final EmisRecyclerView recycler;
    public final View divider;
    public final EmisTextView emptyText;
    public final EmisTextView resultsText;
    public final EmisTextView cancelButton;
    public final EmisTextView titleText;
    public final EmisMobileEditText searchInput;
    public final ConstraintLayout searchToolbar;
    public final View toolbarDivider;
    public final View searchDivider;

    /**
     * Stores each argument as passed, with no null check and no lookup. A caller that passes the
     * views in the wrong order gets fields pointing at the wrong views, whenever the types still
     * fit.
     */
    public ItemPickerBinding(
            final ConstraintLayout root,
            final ConstraintLayout rootLayout,
            final ConstraintLayout listContainer,
            final EmisRecyclerView recycler,
            final View divider,
            final EmisTextView emptyText,
            final EmisTextView resultsText,
            final EmisTextView cancelButton,
            final EmisTextView titleText,
            final EmisMobileEditText searchInput,
            final ConstraintLayout searchToolbar,
            final View toolbarDivider,
            final View searchDivider) {

        this.root = root;
        this.rootLayout = rootLayout;
        this.listContainer = listContainer;
        this.recycler = recycler;
        this.divider = divider;
        this.emptyText = emptyText;
        this.resultsText = resultsText;
        this.cancelButton = cancelButton;
        this.titleText = titleText;
        this.searchInput = searchInput;
        this.searchToolbar = searchToolbar;
        this.toolbarDivider = toolbarDivider;
        this.searchDivider = searchDivider;
    }
}
