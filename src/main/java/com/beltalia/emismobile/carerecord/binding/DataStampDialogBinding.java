/*
 * Gives field access to the data_stamp_dialog views: name, service and job category texts for an
 * entering user and for an authorising user, plus a dismiss button. bind wraps an existing root
 * through the private constructor, and inflate creates that root first.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout data_stamp_dialog, looked up by id.
 */
public final class DataStampDialogBinding {
    private final View root;

    public final android.widget.TextView authorisingUserJobCategoryText;
    public final android.widget.TextView authorisingUserServiceText;
    public final android.widget.TextView authorisingUserText;
    /**
     * The field name differs from its id, data_stamp_dismiss_button, so searching for the id will
     * not find this field by name.
     */
    public final android.widget.TextView dismissButton;
    public final android.widget.TextView enteredByJobCategoryText;
    public final android.widget.TextView enteredByServiceText;
    public final android.widget.TextView enteredByUserText;

    /**
     * Each findViewById searches the whole tree under root, so a matching id nested anywhere in it
     * is found. If an id repeats, the first view found in that search is returned.
     */
    private DataStampDialogBinding(View root) {
        this.root = root;
        authorisingUserJobCategoryText = root.findViewById(R.id.authorisingUserJobCategoryText);
        authorisingUserServiceText = root.findViewById(R.id.authorisingUserServiceText);
        authorisingUserText = root.findViewById(R.id.authorisingUserText);
        dismissButton = root.findViewById(R.id.data_stamp_dismiss_button);
        enteredByJobCategoryText = root.findViewById(R.id.enteredByJobCategoryText);
        enteredByServiceText = root.findViewById(R.id.enteredByServiceText);
        enteredByUserText = root.findViewById(R.id.enteredByUserText);
    }

    public View getRoot() {
        return root;
    }

    public static DataStampDialogBinding bind(View root) {
        return new DataStampDialogBinding(root);
    }

    public static DataStampDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.data_stamp_dialog, parent, attachToParent));
    }
}
