/*
 * Carries the views of a multi-select list popup, passed in by the caller and kept as final
 * fields. No lookup or inflation happens here, and getRoot returns the RelativeLayout given first.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a MultiSelectListPopup layout, handed in by the fragment that finds them.
 */
public final class MultiSelectListPopupBinding {
    private final android.widget.RelativeLayout root;
    public final android.widget.TextView emptyStateView;
    public final android.widget.TextView confirmButton;
    public final android.widget.LinearLayout headerLayout;
    public final android.widget.TextView titleView;
    public final android.widget.LinearLayout listLayout;
    public final androidx.recyclerview.widget.RecyclerView hcpList;
    public final android.widget.EditText searchInput;
    public final android.widget.LinearLayout searchLayout;

    /**
     * Values are stored by position without checks. searchInput is the only EditText, but three
     * TextView and three LinearLayout parameters share types, so their order must match the
     * intended views.
     */
    public MultiSelectListPopupBinding(android.widget.RelativeLayout root, android.widget.TextView emptyStateView, android.widget.TextView confirmButton, android.widget.LinearLayout headerLayout, android.widget.TextView titleView, android.widget.LinearLayout listLayout, androidx.recyclerview.widget.RecyclerView hcpList, android.widget.EditText searchInput, android.widget.LinearLayout searchLayout) {
        this.root = root;
        this.emptyStateView = emptyStateView;
        this.confirmButton = confirmButton;
        this.headerLayout = headerLayout;
        this.titleView = titleView;
        this.listLayout = listLayout;
        this.hcpList = hcpList;
        this.searchInput = searchInput;
        this.searchLayout = searchLayout;
    }

    public android.widget.RelativeLayout getRoot() {
        return root;
    }
}
