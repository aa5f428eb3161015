/*
 * Declares the binding for the end-care-plan popup layout. It holds that layout's views, the care
 * plan shown and an EndCarePlanDialog used as view model. inflate builds the layout with the
 * default binding component and casts the result to this type. Subclasses implement setViewModel
 * and setCarePlan, and the getters return the protected fields as they stand, which is null until
 * a subclass writes them.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.carerecord.careplan.edit.EndCarePlanDialog;
import com.beltalia.emismobile.entities.CarePlanBase;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;

public abstract class CarePlanFragmentBinding extends ViewDataBinding {

    public final EmisEditText notesInput;

    public final LinearLayout headerLayout;

    public final EmisEditText searchInput;

    public final LinearLayout contentLayout;

    public final EmisEditText descriptionInput;

    public final EmisTextView titleText;

    public final EmisTextView subtitleText;

    public final EmisTextView dateText;

    public final EmisTextView statusText;

    public final EmisTextView ownerText;

    public final EmisTextView priorityText;

    public final EmisTextView goalText;

    public final EmisTextView targetText;

    public final EmisTextView actionText;

    public final EmisTextView outcomeText;

    public final EmisTextView noteText;

    public final EmisTextView footerText;

    public final EmisTextView labelText;

    public final EmisTextView valueText;

    /**
     * Unlike the fields above, this one and tvCarePlanReasonValue are looked up by id in the
     * constructor rather than passed in. Each is null if no view under root has that id.
     */
    public final EmisTextView tvCarePlanOutcomeValue;

    public final EmisTextView tvCarePlanReasonValue;

    protected CarePlanBase carePlan;

    protected EndCarePlanDialog viewModel;

    protected CarePlanFragmentBinding(Object bindingComponent, View root, EmisEditText notesInput, LinearLayout headerLayout, EmisEditText searchInput, LinearLayout contentLayout, EmisEditText descriptionInput, EmisTextView titleText, EmisTextView subtitleText, EmisTextView dateText, EmisTextView statusText, EmisTextView ownerText, EmisTextView priorityText, EmisTextView goalText, EmisTextView targetText, EmisTextView actionText, EmisTextView outcomeText, EmisTextView noteText, EmisTextView footerText, EmisTextView labelText, EmisTextView valueText) {
        // The 0 means this binding tracks no observable fields.
        super(bindingComponent, root, 0);
        this.notesInput = notesInput;
        this.headerLayout = headerLayout;
        this.searchInput = searchInput;
        this.contentLayout = contentLayout;
        this.descriptionInput = descriptionInput;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.dateText = dateText;
        this.statusText = statusText;
        this.ownerText = ownerText;
        this.priorityText = priorityText;
        this.goalText = goalText;
        this.targetText = targetText;
        this.actionText = actionText;
        this.outcomeText = outcomeText;
        this.noteText = noteText;
        this.footerText = footerText;
        this.labelText = labelText;
        this.valueText = valueText;
        // findViewById searches root and all of its descendants, so these lookups run only after
        // the other fields are assigned and the view tree already exists.
        this.tvCarePlanOutcomeValue = root.findViewById(com.beltalia.emismobile.carerecord.R.id.tvCarePlanOutcomeValue);
        this.tvCarePlanReasonValue = root.findViewById(com.beltalia.emismobile.carerecord.R.id.tvCarePlanReasonValue);
    }

    public static CarePlanFragmentBinding inflate(LayoutInflater inflater, ViewGroup root) {
        DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
        // Passing false leaves the new view unattached, so the caller must add it to a parent. The
        // cast relies on this layout's binding class extending this type.
        return (CarePlanFragmentBinding)inflateInternal(inflater, CareRecordResources.LayoutIds.fragmentEndCarePlanPopup, root, false, bindingComponent);
    }

    /**
     * Abstract, so the concrete binding decides how the value is stored and rebound; getViewModel
     * only reads the field.
     */
    public abstract void setViewModel(EndCarePlanDialog viewModel);

    public EndCarePlanDialog getViewModel() {
        return viewModel;
    }

    /**
     * Returns the protected field as it is, which stays null until a subclass writes it.
     */
    public CarePlanBase getCarePlan() {
        return carePlan;
    }

    public abstract void setCarePlan(CarePlanBase carePlan);
}
