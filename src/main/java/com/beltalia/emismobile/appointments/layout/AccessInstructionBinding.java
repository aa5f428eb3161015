/*
 * Inflates the access-instruction dialog layout and resolves its views once into final fields,
 * which the dialog code then fills and shows. The static inflate is the only way to build one.
 */
package com.beltalia.emismobile.appointments.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltalia.emismobile.appointments.R;

/**
 * Views of the access-instruction dialog.
 */
public final class AccessInstructionBinding {
    public final LinearLayout rootLayout;
    public final Button closeButton;
    public final TextView name;
    public final TextView birthDate;
    public final TextView gender;
    public final TextView primaryIdentifierText;
    public final LinearLayout homePhoneContainer;
    public final TextView homePhone;
    public final LinearLayout mobilePhoneContainer;
    public final TextView mobilePhone;
    public final TextView accessInstructions;

    /**
     * findViewById returns null for an id missing from the layout, so a field stays null if the
     * layout drops that view.
     */
    private AccessInstructionBinding(LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
        this.closeButton = rootLayout.findViewById(R.id.close_button);
        this.name = rootLayout.findViewById(R.id.name);
        this.birthDate = rootLayout.findViewById(R.id.birth_date);
        this.gender = rootLayout.findViewById(R.id.gender);
        this.primaryIdentifierText = rootLayout.findViewById(R.id.primary_identifier_text);
        this.homePhoneContainer = rootLayout.findViewById(R.id.home_phone_container);
        this.homePhone = rootLayout.findViewById(R.id.home_phone);
        this.mobilePhoneContainer = rootLayout.findViewById(R.id.mobile_phone_container);
        this.mobilePhone = rootLayout.findViewById(R.id.mobile_phone);
        this.accessInstructions = rootLayout.findViewById(R.id.access_instructions);
    }

    public static AccessInstructionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding by hand keeps root as the inflated view. Inflating
        // attached would return the parent instead. parent must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.access_instruction, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a LinearLayout, or this cast throws.
        return new AccessInstructionBinding((LinearLayout) root);
    }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
