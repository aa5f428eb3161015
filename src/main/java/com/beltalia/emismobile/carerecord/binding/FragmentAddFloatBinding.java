/*
 * Gives code that shows the fragment_add_float layout field access to its views after one round of
 * id lookups. inflate builds the layout and hands the result to bind. bind is the only way to
 * reach the private constructor, which stores the root and fills each field with findViewById.
 * Each bind searches the tree again and returns a new, independent object.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout fragment_add_float, looked up by id.
 */
public final class FragmentAddFloatBinding {
    /**
     * Exactly the view given to bind. After inflate with attaching on, this is the parent, not the
     * layout's own root.
     */
    private final View root;

    public final android.widget.LinearLayout dialogFloatOuterLayout;
    public final android.widget.LinearLayout floatAddCarePlanLayout;
    public final android.widget.TextView floatAppointmentLabel;
    public final android.widget.LinearLayout floatAppointmentLayout;
    public final android.widget.TextView floatConsultationLabel;
    public final android.widget.LinearLayout floatConsultationLayout;
    public final android.widget.LinearLayout floatPatientLayout;
    public final android.widget.ImageView floatPrescriptionIcon;
    public final android.widget.TextView floatPrescriptionLabel;
    public final android.widget.LinearLayout floatPrescriptionLayout;
    public final android.widget.LinearLayout floatReferralLayout;
    public final android.widget.TextView floatTaskLabel;
    public final android.widget.LinearLayout floatTaskLayout;

    private FragmentAddFloatBinding(View root) {
        this.root = root;
        // findViewById returns null when no view under root has the id, and nothing checks the
        // result, so a layout that lacks an id leaves that field null until it is first used. A
        // view of another class throws ClassCastException at the assignment.
        dialogFloatOuterLayout = root.findViewById(R.id.dialogFloatOuterLayout);
        floatAddCarePlanLayout = root.findViewById(R.id.floatAddCarePlanLayout);
        floatAppointmentLabel = root.findViewById(R.id.floatAppointmentLabel);
        floatAppointmentLayout = root.findViewById(R.id.floatAppointmentLayout);
        floatConsultationLabel = root.findViewById(R.id.floatConsultationLabel);
        floatConsultationLayout = root.findViewById(R.id.floatConsultationLayout);
        floatPatientLayout = root.findViewById(R.id.floatPatientLayout);
        floatPrescriptionIcon = root.findViewById(R.id.floatPrescriptionIcon);
        floatPrescriptionLabel = root.findViewById(R.id.floatPrescriptionLabel);
        floatPrescriptionLayout = root.findViewById(R.id.floatPrescriptionLayout);
        floatReferralLayout = root.findViewById(R.id.floatReferralLayout);
        floatTaskLabel = root.findViewById(R.id.floatTaskLabel);
        floatTaskLayout = root.findViewById(R.id.floatTaskLayout);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentAddFloatBinding bind(View root) {
        return new FragmentAddFloatBinding(root);
    }

    /**
     * With attachToParent true and a non-null parent, LayoutInflater.inflate returns parent
     * itself, so getRoot gives parent and every lookup searches parent's whole subtree.
     */
    public static FragmentAddFloatBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.fragment_add_float, parent, attachToParent));
    }
}
