/*
 * Finds the views of fragment_master_care_plan_preview by id under one root, either from an
 * existing view (bind) or by inflating the layout first (inflate). One field is itself a binding:
 * the row found under masterCareplanIncludeGoalContainer is handed to SummaryRowBinding.bind, so
 * that row's own views are looked up inside it.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout fragment_master_care_plan_preview, looked up by id.
 */
public final class PreviewBinding {
    private final View root;

    public final android.widget.TextView addGoalButton;
    public final android.widget.LinearLayout dependentGoalsContainer;
    public final androidx.recyclerview.widget.RecyclerView dependentGoalsList;
    public final android.widget.TextView dependentGoalsMessage;
    public final SummaryRowBinding masterCareplanIncludeGoalContainer;
    public final android.widget.TextView resourceNameText;

    private PreviewBinding(View root) {
        this.root = root;
        addGoalButton = root.findViewById(R.id.add_goal_button);
        dependentGoalsContainer = root.findViewById(R.id.dependentGoalsContainer);
        dependentGoalsList = root.findViewById(R.id.dependentGoalsList);
        dependentGoalsMessage = root.findViewById(R.id.dependentGoalsMessage);
        // This runs inside the constructor, so whatever SummaryRowBinding.bind does with the found
        // view, including a null from a missing id, happens while this binding is being built.
        masterCareplanIncludeGoalContainer = SummaryRowBinding.bind(root.findViewById(R.id.masterCareplanIncludeGoalContainer));
        resourceNameText = root.findViewById(R.id.resourceNameText);
    }

    public View getRoot() {
        return root;
    }

    public static PreviewBinding bind(View root) {
        return new PreviewBinding(root);
    }

    /**
     * When attachToParent is true, the inflater returns the parent, so the ids are searched in the
     * parent's tree.
     */
    public static PreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.fragment_master_care_plan_preview, parent, attachToParent));
    }
}
