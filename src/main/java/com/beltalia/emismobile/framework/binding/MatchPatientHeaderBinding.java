/*
 * Wraps an already-inflated patient banner and looks up its text views once. Callers then fill in
 * name, birth date, gender, contact numbers and address through fields. It is built with bind,
 * which casts the given view and hands it to the private constructor.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltalia.emismobile.framework.R;

/**
 * Views of the match-patient banner: the details of the patient a paper slot is matched from.
 */
public final class MatchPatientHeaderBinding {
    public final LinearLayout layoutPatientBanner;
    public final TextView txtPatientName;
    public final TextView txtDateOfBirth;
    public final TextView txtGender;
    public final TextView txtIdentifierLabel;
    public final TextView txtPhoneNumber;
    public final TextView txtMobileNumber;
    public final TextView txtAddress;
    public final TextView txtPostCode;

    /**
     * The banner is both a public field and the value of getRoot. Each lookup searches under it
     * and yields null for an id it lacks.
     */
    private MatchPatientHeaderBinding(LinearLayout layoutPatientBanner) {
        this.layoutPatientBanner = layoutPatientBanner;
        this.txtPatientName = layoutPatientBanner.findViewById(R.id.txt_patient_name);
        this.txtDateOfBirth = layoutPatientBanner.findViewById(R.id.txt_date_of_birth);
        this.txtGender = layoutPatientBanner.findViewById(R.id.txt_gender);
        this.txtIdentifierLabel = layoutPatientBanner.findViewById(R.id.txt_identifier_label);
        this.txtPhoneNumber = layoutPatientBanner.findViewById(R.id.txt_phone_number);
        this.txtMobileNumber = layoutPatientBanner.findViewById(R.id.txt_mobile_number);
        this.txtAddress = layoutPatientBanner.findViewById(R.id.txt_address);
        this.txtPostCode = layoutPatientBanner.findViewById(R.id.txt_post_code);
    }

    /**
     * The view must itself be a LinearLayout, otherwise the cast throws ClassCastException.
     */
    public static MatchPatientHeaderBinding bind(View view) {
        return new MatchPatientHeaderBinding((LinearLayout) view);
    }

    public LinearLayout getRoot() {
        return layoutPatientBanner;
    }
}
