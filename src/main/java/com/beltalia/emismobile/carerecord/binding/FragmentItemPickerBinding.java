/*
 * Wraps the inflated item picker layout and keeps its views as final fields. Callers either
 * inflate the layout through inflate or pass an already inflated view to bind. Both paths end in
 * the private constructor, which looks up each view once by id under the given root, so callers
 * read the fields instead of searching the tree again.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout fragment_item_picker, looked up by id.
 */
public final class FragmentItemPickerBinding {
    private final View root;

    public final android.view.View itemTypePickerClose;
    public final android.widget.TextView itemTypePickerFirstHeader;
    public final androidx.recyclerview.widget.RecyclerView itemTypePickerFirstList;
    public final android.widget.TextView itemTypePickerNoResults;
    public final com.beltalia.emismobile.framework.components.EmisMobileEditText itemTypePickerSearch;
    public final android.widget.TextView itemTypePickerSecondHeader;
    public final androidx.recyclerview.widget.RecyclerView itemTypePickerSecondList;
    public final android.widget.TextView itemTypePickerTitle;

    /**
     * findViewById returns null for an id the tree lacks, so that field stays null and nothing
     * fails here. Each result is cast to the declared type of its field.
     */
    private FragmentItemPickerBinding(View root) {
        this.root = root;
        itemTypePickerClose = root.findViewById(R.id.itemTypePickerClose);
        itemTypePickerFirstHeader = root.findViewById(R.id.itemTypePickerFirstHeader);
        itemTypePickerFirstList = root.findViewById(R.id.itemTypePickerFirstList);
        itemTypePickerNoResults = root.findViewById(R.id.itemTypePickerNoResults);
        itemTypePickerSearch = root.findViewById(R.id.itemTypePickerSearch);
        itemTypePickerSecondHeader = root.findViewById(R.id.itemTypePickerSecondHeader);
        itemTypePickerSecondList = root.findViewById(R.id.itemTypePickerSecondList);
        itemTypePickerTitle = root.findViewById(R.id.itemTypePickerTitle);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentItemPickerBinding bind(View root) {
        return new FragmentItemPickerBinding(root);
    }

    /**
     * With attachToParent true, LayoutInflater.inflate returns parent instead of the new layout.
     * In that case getRoot gives parent, and the lookups search parent's whole tree.
     */
    public static FragmentItemPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.fragment_item_picker, parent, attachToParent));
    }
}
