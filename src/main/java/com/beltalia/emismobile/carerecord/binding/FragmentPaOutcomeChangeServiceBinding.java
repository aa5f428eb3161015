/*
 * Holds the views of the outcome change-service screen as final fields, all supplied through the
 * public constructor. Nothing here inflates or looks anything up, so each field holds exactly what
 * the caller passed, including null. getRoot exposes the first argument.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a FragmentPaOutcomeChangeService layout, handed in by the fragment that finds them.
 */
public final class FragmentPaOutcomeChangeServiceBinding {
    /**
     * This is private and reached only through getRoot. It is a separate field from rootLayout,
     * and the caller may pass a different view for each.
     */
    private final android.view.View root;
    public final android.widget.TextView headerText;
    public final android.widget.TextView assignedServiceLabel;
    public final com.beltalia.emismobile.framework.view.EmisTextView paOutcomeAssignedServiceValue;
    public final com.beltalia.emismobile.framework.view.EmisTextView paOutcomeChangeServiceClose;
    public final android.widget.RelativeLayout searchContainer;
    public final com.beltalia.emismobile.framework.view.EmisTextView paOutcomeChangeServiceEmpty;
    public final android.view.View divider;
    public final android.widget.LinearLayout listLayout;
    public final androidx.recyclerview.widget.RecyclerView paOutcomeChangeServiceList;
    /**
     * scroll and rootLayout are typed as plain View, so a caller has to cast them before using any
     * container-specific method.
     */
    public final android.view.View scroll;
    public final android.view.View rootLayout;
    public final com.beltalia.emismobile.framework.components.EmisMobileEditText paOutcomeChangeServiceSearchText;
    public final com.beltalia.emismobile.framework.view.EmisTextView paOutcomeChangeServiceTitle;
    public final android.view.View titleDivider;
    public final android.widget.TextView selectServiceLabel;

    /**
     * Arguments are stored purely by position. There are four EmisTextView parameters and five
     * View parameters, so swapping two of the same type still compiles but binds the wrong view to
     * a field.
     */
    public FragmentPaOutcomeChangeServiceBinding(android.view.View root, android.widget.TextView headerText, android.widget.TextView assignedServiceLabel, com.beltalia.emismobile.framework.view.EmisTextView paOutcomeAssignedServiceValue, com.beltalia.emismobile.framework.view.EmisTextView paOutcomeChangeServiceClose, android.widget.RelativeLayout searchContainer, com.beltalia.emismobile.framework.view.EmisTextView paOutcomeChangeServiceEmpty, android.view.View divider, android.widget.LinearLayout listLayout, androidx.recyclerview.widget.RecyclerView paOutcomeChangeServiceList, android.view.View scroll, android.view.View rootLayout, com.beltalia.emismobile.framework.components.EmisMobileEditText paOutcomeChangeServiceSearchText, com.beltalia.emismobile.framework.view.EmisTextView paOutcomeChangeServiceTitle, android.view.View titleDivider, android.widget.TextView selectServiceLabel) {
        this.root = root;
        this.headerText = headerText;
        this.assignedServiceLabel = assignedServiceLabel;
        this.paOutcomeAssignedServiceValue = paOutcomeAssignedServiceValue;
        this.paOutcomeChangeServiceClose = paOutcomeChangeServiceClose;
        this.searchContainer = searchContainer;
        this.paOutcomeChangeServiceEmpty = paOutcomeChangeServiceEmpty;
        this.divider = divider;
        this.listLayout = listLayout;
        this.paOutcomeChangeServiceList = paOutcomeChangeServiceList;
        this.scroll = scroll;
        this.rootLayout = rootLayout;
        this.paOutcomeChangeServiceSearchText = paOutcomeChangeServiceSearchText;
        this.paOutcomeChangeServiceTitle = paOutcomeChangeServiceTitle;
        this.titleDivider = titleDivider;
        this.selectServiceLabel = selectServiceLabel;
    }

    public android.view.View getRoot() {
        return root;
    }
}
