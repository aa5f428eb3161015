/*
 * Resolves the add-goal button, the expandable goals list and the no-goals view of
 * edit_cp_goals_fragment from a root, which is either given to bind or created by inflate.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout edit_cp_goals_fragment, looked up by id.
 */
public final class EditCpGoalsFragmentBinding {
    private final View root;

    /**
     * Found by the id add_goal_fab, which differs from the field name. Like the other fields, it
     * is null if the layout has no such id.
     */
    public final com.google.android.material.floatingactionbutton.FloatingActionButton addGoalFab;
    public final android.widget.ExpandableListView goalsExpandableListView;
    public final android.widget.LinearLayout noGoalsView;

    private EditCpGoalsFragmentBinding(View root) {
        this.root = root;
        addGoalFab = root.findViewById(R.id.add_goal_fab);
        goalsExpandableListView = root.findViewById(R.id.goalsExpandableListView);
        noGoalsView = root.findViewById(R.id.noGoalsView);
    }

    public View getRoot() {
        return root;
    }

    public static EditCpGoalsFragmentBinding bind(View root) {
        return new EditCpGoalsFragmentBinding(root);
    }

    public static EditCpGoalsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.edit_cp_goals_fragment, parent, attachToParent));
    }
}
