/*
 * Inflates the map screen layout and resolves its controls and containers once into final fields.
 * The map and list containers use the same ids that AppointmentsResources.ViewIds names for the
 * fragments placed in them.
 */
package com.beltalia.emismobile.appointments.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.beltalia.emismobile.appointments.R;

/**
 * Views of the map screen: the day spinner, the unplanned switch, the progress bar and the two
 * containers for the map and the appointment list.
 */
public final class FragmentBaseMapBinding {
    public final LinearLayout rootLayout;
    public final Spinner daySpinner;
    public final SwitchCompat showAllSwitch;
    public final ProgressBar progressBar;
    public final LinearLayout mapContainer;
    public final LinearLayout appointmentListContainer;

    private FragmentBaseMapBinding(LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
        this.daySpinner = rootLayout.findViewById(R.id.day_spinner);
        this.showAllSwitch = rootLayout.findViewById(R.id.show_all_switch);
        this.progressBar = rootLayout.findViewById(R.id.progress_bar);
        // Uses draw_markers_fragment, the id that mapContainerId also names, so the marker map's
        // container and this field resolve the same view.
        this.mapContainer = rootLayout.findViewById(R.id.draw_markers_fragment);
        this.appointmentListContainer = rootLayout.findViewById(R.id.appointment_list_container);
    }

    public static FragmentBaseMapBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, so root is the layout itself rather than the parent; parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_base_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a LinearLayout, or this cast throws.
        return new FragmentBaseMapBinding((LinearLayout) root);
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
