/*
 * Declares the shared base of the two appointment notes bindings, holding the sixteen views that
 * both variants expose and the four bound values. Subclasses pass views out of their binding
 * arrays into the constructor and implement the four setters. Each setter stores a value and
 * schedules a rebind, and the subclass reads the protected fields back when bindings execute.
 */
package com.beltalia.emismobile.appointments.layout;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.appointments.fragments.AppointmentNotesFragment;
import com.beltalia.emismobile.entities.PatientDetails;
import com.beltalia.emismobile.entities.Slot;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Base binding for the appointment notes layout.
 */
public abstract class AppointmentNotesBinding extends ViewDataBinding {
    /**
     * The four protected values are written by the subclass setters and read in executeBindings.
     * Assigning one directly skips its dirty bit, so its views only change on a later pass that is
     * triggered for some other reason.
     */
    protected Slot slot;

    protected PatientDetails patientDetails;

    protected AppointmentNotesFragment fragment;

    protected String notes;

    /**
     * The public view references are final and set once from the subclass's binding array. The
     * birth date, gender and identifier row layouts are located by view id, and the other views by
     * tag.
     */
    public final LinearLayout bookingNotesLayout;
    public final EmisTextView bookingNotesView;
    public final LinearLayout birthDateLayout;
    public final EmisTextView birthDateView;
    public final LinearLayout genderLayout;
    public final EmisTextView genderView;
    public final LinearLayout identifierLayout;
    public final EmisTextView identifierView;
    public final EmisTextView actionView;
    public final LinearLayout reasonLayout;
    public final EmisTextView reasonView;
    public final LinearLayout notesLayout;
    public final EmisTextView notesView;
    public final EmisTextView nameView;
    public final LinearLayout pendingLayout;
    public final EmisTextView pendingView;

    protected AppointmentNotesBinding(Object bindingComponent, View root, LinearLayout bookingNotesLayout, EmisTextView bookingNotesView, LinearLayout birthDateLayout, EmisTextView birthDateView, LinearLayout genderLayout, EmisTextView genderView, LinearLayout identifierLayout, EmisTextView identifierView, EmisTextView actionView, LinearLayout reasonLayout, EmisTextView reasonView, LinearLayout notesLayout, EmisTextView notesView, EmisTextView nameView, LinearLayout pendingLayout, EmisTextView pendingView) {
        // The 0 tells ViewDataBinding that this binding has no observable local fields to watch.
        super(bindingComponent, root, 0);
        this.bookingNotesLayout = bookingNotesLayout;
        this.bookingNotesView = bookingNotesView;
        this.birthDateLayout = birthDateLayout;
        this.birthDateView = birthDateView;
        this.genderLayout = genderLayout;
        this.genderView = genderView;
        this.identifierLayout = identifierLayout;
        this.identifierView = identifierView;
        this.actionView = actionView;
        this.reasonLayout = reasonLayout;
        this.reasonView = reasonView;
        this.notesLayout = notesLayout;
        this.notesView = notesView;
        this.nameView = nameView;
        this.pendingLayout = pendingLayout;
        this.pendingView = pendingView;
    }

    /**
     * Each implementation stores its value, marks its own dirty bit and requests a rebind. The
     * order of setter calls does not change the result, because executeBindings reads every
     * current value.
     */
    public abstract void setSlot(Slot slot);

    public abstract void setPatientDetails(PatientDetails patientDetails);

    public abstract void setFragment(AppointmentNotesFragment fragment);

    public abstract void setNotes(String notes);

}
