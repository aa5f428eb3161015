/*
 * Holds the views of an inflated patient search screen so callers can reach them without their own
 * lookups. The static inflate method inflates the layout, optionally attaches it to the parent,
 * finds each view by id and passes them all to the constructor. Slots the layout has no view for
 * receive null. The getters return the stored fields under the layout's own names, so countView
 * and searchLayout are the name and address icons, searchField and notesField are the name and
 * address inputs, and emptyStateLayout is the message view.
 */
package com.beltalia.emismobile.appointments.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.appointments.R;
import com.beltalia.emismobile.framework.binding.MatchPatientHeaderBinding;
import com.beltalia.emismobile.framework.components.EmisMobileEditText;
import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class AppointmentsBinding {
    public final ConstraintLayout contentLayout;
    public final LinearLayout buttonLayout;
    public final EmisImageView addButton;
    public final EmisRecyclerView appointmentList;
    public final RelativeLayout emptyStateLayout;
    public final RelativeLayout filterLayout;
    public final EmisMobileEditText notesField;
    public final EmisImageView countView;
    public final EmisImageView deleteButton;
    public final EmisImageView editButton;
    public final EmisImageView moreButton;
    public final EmisMobileEditText searchField;
    public final EmisImageView searchLayout;
    public final MatchPatientHeaderBinding toolbar;
    public final EmisTextView titleView;

    /**
     * Stores each argument as given, with no lookup or null check, so any slot can be null when
     * the layout lacks that view.
     */
    public AppointmentsBinding(RelativeLayout root, EmisImageView addButton, EmisImageView editButton, EmisImageView deleteButton,
            EmisImageView moreButton, MatchPatientHeaderBinding toolbar, EmisImageView backButton,
            EmisImageView searchLayout, EmisTextView titleView, ConstraintLayout contentLayout,
            RelativeLayout emptyStateLayout, RelativeLayout progressLayout, RelativeLayout filterLayout,
            LinearLayout buttonLayout, EmisImageView countView, EmisRecyclerView appointmentList,
            EmisMobileEditText searchField, EmisMobileEditText notesField) {
        this.rootLayout = root;
        this.addButton = addButton;
        this.editButton = editButton;
        this.deleteButton = deleteButton;
        this.moreButton = moreButton;
        this.toolbar = toolbar;
        this.backButton = backButton;
        this.searchLayout = searchLayout;
        this.titleView = titleView;
        this.contentLayout = contentLayout;
        this.emptyStateLayout = emptyStateLayout;
        this.progressLayout = progressLayout;
        this.filterLayout = filterLayout;
        this.buttonLayout = buttonLayout;
        this.countView = countView;
        this.appointmentList = appointmentList;
        this.searchField = searchField;
        this.notesField = notesField;
    }

    /**
     * These final fields are declared after the constructor but are still set there, like the
     * fields above.
     */
    public final RelativeLayout rootLayout;
    public final EmisImageView backButton;
    public final RelativeLayout progressLayout;

    /**
     * Inflates the patient search layout. countView and searchLayout are the icons of the name and
     * address fields; the layout has no content, filter, delete or more views.
     */
    public static AppointmentsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false returns the layout's own root rather than the
        // parent, which is what makes the RelativeLayout cast hold; parent is still passed so the
        // root gets the parent's layout params.
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.patient_search_fragment, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null or addView throws a
            // NullPointerException.
            parent.addView(root);
        }
        // Arguments follow the constructor's order: deleteButton, moreButton, contentLayout and
        // filterLayout are passed null, and any id not found in the layout also yields null from
        // findViewById.
        return new AppointmentsBinding(root, root.findViewById(R.id.addButton), root.findViewById(R.id.editButton), null,
                null, MatchPatientHeaderBinding.bind(root.findViewById(R.id.match_patient_header)), root.findViewById(R.id.backButton),
                root.findViewById(R.id.address_field_icon), root.findViewById(R.id.title_view), null,
                root.findViewById(R.id.message_view), root.findViewById(R.id.progress_layout), null,
                root.findViewById(R.id.button_layout), root.findViewById(R.id.name_field_icon), root.findViewById(R.id.appointment_list),
                root.findViewById(R.id.txtSearchPatientName), root.findViewById(R.id.txtSearchPatientAddress));
    }

    public RelativeLayout getRoot() {
        return rootLayout;
    }

    /** The name (or identifier, or date of birth) search field. */
    public EmisMobileEditText getTxtSearchPatientName() {
        return searchField;
    }

    /** The address search field. */
    public EmisMobileEditText getTxtSearchPatientAddress() {
        // Returns notesField, which inflate fills from txtSearchPatientAddress.
        return notesField;
    }

    public MatchPatientHeaderBinding getMatchPatientHeader() {
        return toolbar;
    }

    /** The "no patients found" message. */
    public RelativeLayout getMessageView() {
        // Returns emptyStateLayout, which inflate fills from message_view.
        return emptyStateLayout;
    }
}
