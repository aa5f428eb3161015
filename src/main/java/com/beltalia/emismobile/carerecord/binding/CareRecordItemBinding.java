/*
 * Looks up a fixed set of child views inside an inflated item layout and holds them in final
 * fields, so callers reach each widget directly instead of searching the view tree again. The
 * static bind method is the only way to create an instance because the constructor is private. It
 * checks each lookup in turn and throws on the first one that is missing, so a returned binding
 * never has a null field. The root view must be a LinearLayout, because it is cast to that type
 * twice and stored in two fields.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.beltalia.emismobile.carerecord.ViewIds;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Immutable holder: every field is final and is assigned once in the constructor, so a binding
 * stays tied to the one view tree it was built from.
 */
public final class CareRecordItemBinding {

    /**
     * The rootView passed to bind, cast to LinearLayout; it is the same object that
     * footerContainer holds.
     */
    private final LinearLayout containerRoot;

    @NonNull
    public final EmisTextView titleText;

    @NonNull
    public final EmisTextView subtitleText;

    @NonNull
    public final LinearLayout infoContainer;

    @NonNull
    public final EmisMobileTextInputEditText inputEdit;

    @NonNull
    public final EmisTextView statusText;

    /**
     * Not found by ID: bind assigns the root view itself here, so this field and containerRoot
     * point to the same LinearLayout.
     */
    @NonNull
    public final LinearLayout footerContainer;

    @NonNull
    public final EmisTextView dateText;

    @NonNull
    public final EmisTextView timeText;

    @NonNull
    public final EmisTextView countText;

    @NonNull
    public final EmisTextView amountText;

    @NonNull
    public final EmisTextView totalText;

    @NonNull
    public final LinearLayout listContainer;

    @NonNull
    public final EmisTextView noteText;

    /**
     * The list widget inside the item; this class only finds it, and setting it up is left to the
     * caller.
     */
    @NonNull
    public final EmisRecyclerView itemList;

    @NonNull
    public final EmisTextView actionText;

    /**
     * Private so that only bind can build an instance, which guarantees that every argument has
     * already passed its null check.
     */
    private CareRecordItemBinding(@NonNull LinearLayout containerRoot, @NonNull EmisTextView titleText,
                                  @NonNull EmisTextView subtitleText, @NonNull LinearLayout infoContainer,
                                  @NonNull EmisMobileTextInputEditText inputEdit, @NonNull EmisTextView statusText,
                                  @NonNull LinearLayout footerContainer, @NonNull EmisTextView dateText,
                                  @NonNull EmisTextView timeText, @NonNull EmisTextView countText,
                                  @NonNull EmisTextView amountText, @NonNull EmisTextView totalText,
                                  @NonNull LinearLayout listContainer, @NonNull EmisTextView noteText,
                                  @NonNull EmisRecyclerView itemList, @NonNull EmisTextView actionText) {
        this.containerRoot = containerRoot;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.infoContainer = infoContainer;
        this.inputEdit = inputEdit;
        this.statusText = statusText;
        this.footerContainer = footerContainer;
        this.dateText = dateText;
        this.timeText = timeText;
        this.countText = countText;
        this.amountText = amountText;
        this.totalText = totalText;
        this.listContainer = listContainer;
        this.noteText = noteText;
        this.itemList = itemList;
        this.actionText = actionText;
    }

    /**
     * Fills the binding from an already inflated view. findViewById searches rootView and all of
     * its descendants, so a matching ID anywhere in the subtree satisfies a lookup. Lookups run in
     * field order and stop at the first missing view. For example, if statusText is absent, the
     * NullPointerException names that ID and the views after it are never looked up. A rootView
     * that is not a LinearLayout fails with a ClassCastException once the checks reach the cast
     * below.
     */
    @NonNull
    public static CareRecordItemBinding bind(@NonNull View rootView) {
        // Reused for each lookup so the shared error message reports the resource name of the ID
        // that just failed, not a fixed string.
        int viewId;

        viewId = ViewIds.titleText;
        EmisTextView titleText = rootView.findViewById(viewId);
        // Declared types give no guarantee here: findViewById returns null when no view has the
        // ID, and that null becomes an exception naming the missing resource.
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.subtitleText;
        EmisTextView subtitleText = rootView.findViewById(viewId);
        if (subtitleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.infoContainer;
        LinearLayout infoContainer = rootView.findViewById(viewId);
        if (infoContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.inputEdit;
        EmisMobileTextInputEditText inputEdit = rootView.findViewById(viewId);
        if (inputEdit == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.statusText;
        EmisTextView statusText = rootView.findViewById(viewId);
        if (statusText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        // The only view taken without a lookup or null check. The cast throws ClassCastException,
        // not NullPointerException, when the root has another type.
        LinearLayout footerContainer = (LinearLayout) rootView;

        viewId = ViewIds.dateText;
        EmisTextView dateText = rootView.findViewById(viewId);
        if (dateText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.timeText;
        EmisTextView timeText = rootView.findViewById(viewId);
        if (timeText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.countText;
        EmisTextView countText = rootView.findViewById(viewId);
        if (countText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.amountText;
        EmisTextView amountText = rootView.findViewById(viewId);
        if (amountText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.totalText;
        EmisTextView totalText = rootView.findViewById(viewId);
        if (totalText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.listContainer;
        LinearLayout listContainer = rootView.findViewById(viewId);
        if (listContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.noteText;
        EmisTextView noteText = rootView.findViewById(viewId);
        if (noteText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.itemList;
        EmisRecyclerView itemList = rootView.findViewById(viewId);
        if (itemList == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        viewId = ViewIds.actionText;
        EmisTextView actionText = rootView.findViewById(viewId);
        if (actionText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(viewId));
        }

        // By this point all fourteen looked-up views are non-null, and the root has been cast
        // successfully once already, so this second cast cannot fail.
        return new CareRecordItemBinding((LinearLayout) rootView, titleText, subtitleText, infoContainer, inputEdit, statusText, footerContainer, dateText, timeText, countText, amountText, totalText, listContainer, noteText, itemList, actionText);
    }
}
