/*
 * Gives typed access to the header, list and empty-state views of the care_plan_goals layout,
 * split into an active group and an ended group. inflate builds the view tree and passes its root
 * to bind, which runs the private constructor. That constructor resolves every view once, so later
 * reads are plain field access.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout care_plan_goals, looked up by id.
 */
public final class CarePlanGoalsBinding {
    private final View root;

    public final android.widget.TextView carePlanActiveGoalsHeader;
    public final androidx.recyclerview.widget.RecyclerView carePlanActiveGoalsRecyclerViewList;
    public final android.widget.TextView carePlanEndedGoalsHeader;
    public final androidx.recyclerview.widget.RecyclerView carePlanEndedGoalsRecyclerViewList;
    public final android.widget.TextView tvNoCarePlanGoals;
    public final android.widget.TextView tvNoEndedCarePlanGoals;

    /**
     * findViewById returns null for an id that is absent under root, and nothing here checks for
     * it, so a field can hold null. A view of another type fails with ClassCastException at its
     * assignment.
     */
    private CarePlanGoalsBinding(View root) {
        this.root = root;
        carePlanActiveGoalsHeader = root.findViewById(R.id.carePlanActiveGoalsHeader);
        carePlanActiveGoalsRecyclerViewList = root.findViewById(R.id.carePlanActiveGoalsRecyclerViewList);
        carePlanEndedGoalsHeader = root.findViewById(R.id.carePlanEndedGoalsHeader);
        carePlanEndedGoalsRecyclerViewList = root.findViewById(R.id.carePlanEndedGoalsRecyclerViewList);
        tvNoCarePlanGoals = root.findViewById(R.id.tvNoCarePlanGoals);
        tvNoEndedCarePlanGoals = root.findViewById(R.id.tvNoEndedCarePlanGoals);
    }

    public View getRoot() {
        return root;
    }

    public static CarePlanGoalsBinding bind(View root) {
        return new CarePlanGoalsBinding(root);
    }

    public static CarePlanGoalsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.care_plan_goals, parent, attachToParent));
    }
}
