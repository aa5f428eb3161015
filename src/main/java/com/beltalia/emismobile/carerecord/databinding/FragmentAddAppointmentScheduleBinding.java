/*
 * Holds the views of the appointment schedule form, each found once by its id so callers can reach
 * every view through a field instead of repeated lookups. An instance comes from inflate, which
 * inflates the layout and then binds it, or from bind, which takes a view that is already
 * inflated. Both reach the private constructor, which fills every field from one root view. No
 * lookup is checked, so an id that the root does not hold leaves its field null.
 */
package com.beltalia.emismobile.carerecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout fragment_add_appointment_schedule, looked up by id.
 */
public final class FragmentAddAppointmentScheduleBinding {
    /**
     * The view that every field was searched under, and the one getRoot returns.
     */
    private final View root;

    /**
     * All view fields are final and set only in the constructor, so they stay tied to the views
     * found when binding; a reinflated layout needs a new binding.
     */
    public final androidx.appcompat.widget.AppCompatSpinner serviceSpinner;
    public final android.widget.TextView serviceError;
    public final android.widget.LinearLayout careEpisodeLayout;
    public final android.widget.TextView careEpisodeLabel;
    public final androidx.appcompat.widget.AppCompatSpinner careEpisodeSpinner;
    public final android.widget.TextView careEpisodeError;
    public final com.google.android.material.textfield.TextInputEditText templateSearch;
    public final android.widget.TextView templateError;
    public final android.widget.LinearLayout customTemplateLayout;
    public final android.widget.TextView customTemplateLink;
    public final android.widget.EditText scheduleStartDate;
    public final android.widget.TextView appointmentDateError;
    public final android.widget.TextView scheduleEndDateLabel;
    public final android.widget.EditText scheduleEndDate;
    public final android.widget.TextView scheduleEndTimeLabel;
    public final android.widget.TextView appointDateLabel;
    public final android.widget.TextView appointTimeLabel;
    /**
     * The radio group and its three buttons are separate fields, so a caller can read the group's
     * checked id or test each button directly.
     */
    public final android.widget.RadioGroup frequencyRadioGroup;
    public final android.widget.RadioButton frequencyNone;
    public final android.widget.RadioButton frequencyDay;
    public final android.widget.RadioButton frequencyWeekly;
    public final android.widget.TextView frequencyError;
    public final com.beltalia.emismobile.framework.view.EmisTextView visitDurationLabel;
    public final com.beltalia.emismobile.framework.view.EmisEditText visitDuration;
    public final android.widget.TextView visitDurationError;
    public final com.beltalia.emismobile.framework.view.EmisTextView travelTimeLabel;
    public final com.beltalia.emismobile.framework.view.EmisEditText travelTime;
    public final android.widget.TextView travelTimeError;
    public final androidx.appcompat.widget.AppCompatSpinner slotTypeSpinner;
    public final android.widget.TextView slotTypeError;
    public final androidx.appcompat.widget.AppCompatSpinner timeBandSpinner;
    public final androidx.appcompat.widget.AppCompatSpinner locationSpinner;
    public final com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText reason;
    public final android.widget.TextView appointmentNotesLabel;
    public final com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText notes;
    public final android.widget.TextView requiredFieldLabel;

    /**
     * Private, so instances come only through bind or inflate.
     */
    private FragmentAddAppointmentScheduleBinding(View root) {
        this.root = root;
        // findViewById returns null when root holds no view with that id, and nothing here checks
        // the result, so any field may be null if root is not this layout.
        serviceSpinner = root.findViewById(R.id.service_spinner);
        serviceError = root.findViewById(R.id.service_error);
        careEpisodeLayout = root.findViewById(R.id.care_episode_layout);
        careEpisodeLabel = root.findViewById(R.id.care_episode_label);
        careEpisodeSpinner = root.findViewById(R.id.care_episode_spinner);
        careEpisodeError = root.findViewById(R.id.care_episode_error);
        templateSearch = root.findViewById(R.id.template_search);
        templateError = root.findViewById(R.id.template_error);
        customTemplateLayout = root.findViewById(R.id.custom_template_layout);
        customTemplateLink = root.findViewById(R.id.custom_template_link);
        scheduleStartDate = root.findViewById(R.id.schedule_start_date);
        appointmentDateError = root.findViewById(R.id.appointment_date_error);
        scheduleEndDateLabel = root.findViewById(R.id.schedule_end_date_label);
        scheduleEndDate = root.findViewById(R.id.schedule_end_date);
        scheduleEndTimeLabel = root.findViewById(R.id.schedule_end_time_label);
        appointDateLabel = root.findViewById(R.id.appoint_date_label);
        appointTimeLabel = root.findViewById(R.id.appoint_time_label);
        frequencyRadioGroup = root.findViewById(R.id.frequency_radio_group);
        frequencyNone = root.findViewById(R.id.frequency_none);
        frequencyDay = root.findViewById(R.id.frequency_day);
        frequencyWeekly = root.findViewById(R.id.frequency_weekly);
        frequencyError = root.findViewById(R.id.frequency_error);
        visitDurationLabel = root.findViewById(R.id.visit_duration_label);
        visitDuration = root.findViewById(R.id.visit_duration);
        visitDurationError = root.findViewById(R.id.visit_duration_error);
        travelTimeLabel = root.findViewById(R.id.travel_time_label);
        travelTime = root.findViewById(R.id.travel_time);
        travelTimeError = root.findViewById(R.id.travel_time_error);
        slotTypeSpinner = root.findViewById(R.id.slot_type_spinner);
        slotTypeError = root.findViewById(R.id.slot_type_error);
        timeBandSpinner = root.findViewById(R.id.time_band_spinner);
        locationSpinner = root.findViewById(R.id.location_spinner);
        reason = root.findViewById(R.id.reason);
        appointmentNotesLabel = root.findViewById(R.id.appointment_notes_label);
        notes = root.findViewById(R.id.notes);
        requiredFieldLabel = root.findViewById(R.id.required_field_label);
    }

    /**
     * Returns the view given to bind, which after inflate with attachToParent true is the parent,
     * not the inflated form.
     */
    public View getRoot() {
        return root;
    }

    /**
     * Does no inflation and no checks; root should already be an inflated
     * fragment_add_appointment_schedule view or its descendants, or the fields come back null.
     */
    public static FragmentAddAppointmentScheduleBinding bind(View root) {
        return new FragmentAddAppointmentScheduleBinding(root);
    }

    /**
     * Inflates fragment_add_appointment_schedule and binds the result in one step.
     */
    public static FragmentAddAppointmentScheduleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // LayoutInflater returns parent when attachToParent is true and the new view when it is
        // false, so with true every lookup searches the whole parent and getRoot returns parent;
        // with false parent only supplies layout params and root is the inflated form.
        return bind(inflater.inflate(R.layout.fragment_add_appointment_schedule, parent, attachToParent));
    }
}
