/*
 * Holds the views of the consultation_detail layout: text views for author, date and source, a
 * close view, and layout-and-text pairs for organisation, mField and pField. The private
 * constructor fills every field from the root given to bind, and inflate supplies that root from
 * R.layout.consultation_detail.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout consultation_detail, looked up by id.
 */
public final class ConsultationDetailBinding {
    private final View root;

    public final android.widget.TextView authorText;
    public final android.view.View consultationDetailDialogClose;
    public final android.widget.TextView dateText;
    /**
     * This container and its text are separate fields, as are the pField and organisation pairs,
     * so a caller can set the text and the container's visibility independently.
     */
    public final android.widget.LinearLayout mFieldLayout;
    public final android.widget.TextView mFieldText;
    public final android.widget.LinearLayout organisationLayout;
    public final android.widget.TextView organisationText;
    public final android.widget.LinearLayout pFieldLayout;
    public final android.widget.TextView pFieldText;
    public final android.widget.TextView sourceText;

    /**
     * Lookups run only here, so a field whose id is missing under root stays null for the
     * binding's lifetime.
     */
    private ConsultationDetailBinding(View root) {
        this.root = root;
        authorText = root.findViewById(R.id.authorText);
        consultationDetailDialogClose = root.findViewById(R.id.consultationDetailDialogClose);
        dateText = root.findViewById(R.id.dateText);
        mFieldLayout = root.findViewById(R.id.mFieldLayout);
        mFieldText = root.findViewById(R.id.mFieldText);
        organisationLayout = root.findViewById(R.id.organisationLayout);
        organisationText = root.findViewById(R.id.organisationText);
        pFieldLayout = root.findViewById(R.id.pFieldLayout);
        pFieldText = root.findViewById(R.id.pFieldText);
        sourceText = root.findViewById(R.id.sourceText);
    }

    public View getRoot() {
        return root;
    }

    public static ConsultationDetailBinding bind(View root) {
        return new ConsultationDetailBinding(root);
    }

    public static ConsultationDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.consultation_detail, parent, attachToParent));
    }
}
