/*
 * Holds the pager and the two tab containers, each with its label and tab view, for a screen with
 * a details tab and a goals tab. It looks up nothing itself: the caller finds each view and passes
 * it to the public constructor, which stores the references as they arrive.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a CarePlanPager layout, handed in by the fragment that finds them.
 */
public final class CarePlanPagerBinding {
    private final android.widget.LinearLayout root;
    public final com.beltalia.emismobile.carerecord.common.util.NonScrollableViewPager carePlanPager;
    public final android.widget.LinearLayout tabsContainer;
    public final android.widget.LinearLayout tabCarePlanDetailsContainer;
    public final android.widget.LinearLayout tabCarePlanGoalsContainer;
    public final android.widget.TextView detailsTabLabel;
    public final android.view.View detailsTabView;
    public final android.widget.TextView tvTabCarePlanGoals;
    public final android.view.View goalsTabView;

    /**
     * No argument is checked, so a null passed for any view stays in its field. Parameter order
     * must match the field order, because several parameters share a type and a swap would still
     * compile.
     */
    public CarePlanPagerBinding(android.widget.LinearLayout root, com.beltalia.emismobile.carerecord.common.util.NonScrollableViewPager carePlanPager, android.widget.LinearLayout tabsContainer, android.widget.LinearLayout tabCarePlanDetailsContainer, android.widget.LinearLayout tabCarePlanGoalsContainer, android.widget.TextView detailsTabLabel, android.view.View detailsTabView, android.widget.TextView tvTabCarePlanGoals, android.view.View goalsTabView) {
        this.root = root;
        this.carePlanPager = carePlanPager;
        this.tabsContainer = tabsContainer;
        this.tabCarePlanDetailsContainer = tabCarePlanDetailsContainer;
        this.tabCarePlanGoalsContainer = tabCarePlanGoalsContainer;
        this.detailsTabLabel = detailsTabLabel;
        this.detailsTabView = detailsTabView;
        this.tvTabCarePlanGoals = tvTabCarePlanGoals;
        this.goalsTabView = goalsTabView;
    }

    public android.widget.LinearLayout getRoot() {
        return root;
    }
}
