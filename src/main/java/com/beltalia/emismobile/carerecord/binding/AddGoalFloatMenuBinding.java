/*
 * Holds the eight views passed to its constructor, one per field. Nothing is looked up here, and
 * root is reachable only through getRoot.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a AddGoalFloatMenu layout, handed in by the fragment that finds them.
 */
public final class AddGoalFloatMenuBinding {
    private final android.widget.RelativeLayout root;
    public final android.widget.TextView firstText;
    public final android.widget.ImageView icon;
    public final android.widget.RelativeLayout dismissLayout;
    public final android.widget.LinearLayout optionsLayout;
    public final android.widget.LinearLayout editLayout;
    public final android.widget.LinearLayout addLayout;
    public final android.widget.TextView secondText;

    /**
     * Parameters are positional. firstText and secondText are both TextViews, and optionsLayout,
     * editLayout and addLayout are three LinearLayouts in a row, so swapping any of them compiles
     * and binds the wrong view.
     */
    public AddGoalFloatMenuBinding(android.widget.RelativeLayout root, android.widget.TextView firstText, android.widget.ImageView icon, android.widget.RelativeLayout dismissLayout, android.widget.LinearLayout optionsLayout, android.widget.LinearLayout editLayout, android.widget.LinearLayout addLayout, android.widget.TextView secondText) {
        this.root = root;
        this.firstText = firstText;
        this.icon = icon;
        this.dismissLayout = dismissLayout;
        this.optionsLayout = optionsLayout;
        this.editLayout = editLayout;
        this.addLayout = addLayout;
        this.secondText = secondText;
    }

    public android.widget.RelativeLayout getRoot() {
        return root;
    }
}
