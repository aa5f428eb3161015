/*
 * Collects the views of a care plans screen: a grid for active and draft plans, a recycler list
 * and their titles, the empty-state layout and titles, and a header row for ended plans. A caller
 * finds each view and hands it to the constructor, which only stores it, and getRoot returns the
 * same root that was passed in.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a CarePlans layout, handed in by the fragment that finds them.
 */
public final class CarePlansBinding {
    /**
     * Typed as a plain View, unlike the LinearLayout roots of the pager and delete-popup bindings,
     * so any layout root is accepted.
     */
    private final android.view.View root;
    public final android.widget.GridView activeAndDraftCarePlansGridView;
    public final android.widget.LinearLayout noCarePlansLayout;
    public final android.widget.LinearLayout carePlansLayout;
    public final androidx.recyclerview.widget.RecyclerView carePlanRecyclerViewList;
    public final android.widget.TextView noActiveOrDraftedCarePlansTitle;
    public final android.widget.TextView noEndedCarePlansTitle;
    public final android.widget.TextView tvActiveAndDraftCarePlansTitle;
    public final android.widget.TextView tvEndedCarePlansTitle;
    public final android.widget.LinearLayout viewAllEndedCarePlansHeader;

    /**
     * Ten views arrive by position, and the four TextView parameters sit next to each other.
     * Passing them in the wrong order still compiles but would put text in the wrong title.
     */
    public CarePlansBinding(android.view.View root, android.widget.GridView activeAndDraftCarePlansGridView, android.widget.LinearLayout noCarePlansLayout, android.widget.LinearLayout carePlansLayout, androidx.recyclerview.widget.RecyclerView carePlanRecyclerViewList, android.widget.TextView noActiveOrDraftedCarePlansTitle, android.widget.TextView noEndedCarePlansTitle, android.widget.TextView tvActiveAndDraftCarePlansTitle, android.widget.TextView tvEndedCarePlansTitle, android.widget.LinearLayout viewAllEndedCarePlansHeader) {
        this.root = root;
        this.activeAndDraftCarePlansGridView = activeAndDraftCarePlansGridView;
        this.noCarePlansLayout = noCarePlansLayout;
        this.carePlansLayout = carePlansLayout;
        this.carePlanRecyclerViewList = carePlanRecyclerViewList;
        this.noActiveOrDraftedCarePlansTitle = noActiveOrDraftedCarePlansTitle;
        this.noEndedCarePlansTitle = noEndedCarePlansTitle;
        this.tvActiveAndDraftCarePlansTitle = tvActiveAndDraftCarePlansTitle;
        this.tvEndedCarePlansTitle = tvEndedCarePlansTitle;
        this.viewAllEndedCarePlansHeader = viewAllEndedCarePlansHeader;
    }

    public android.view.View getRoot() {
        return root;
    }
}
