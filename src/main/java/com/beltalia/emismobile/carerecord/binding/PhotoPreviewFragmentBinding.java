/*
 * Finds the views of the photo_preview_fragment layout by id under one root. The root is either a
 * view that already exists, through bind, or a freshly inflated layout, through inflate, which
 * then calls bind. The six view fields are set once in the private constructor and never change.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout photo_preview_fragment, looked up by id.
 */
public final class PhotoPreviewFragmentBinding {
    private final View root;

    public final android.widget.ImageView photoImageView;
    public final android.widget.LinearLayout photoNameContainer;
    public final android.widget.EditText photoNameEditText;
    public final android.widget.TextView photoNameErrorText;
    public final android.widget.TextView photoNameLabel;
    public final android.widget.TextView remainingCharsText;

    /**
     * findViewById returns null when an id is absent under root, and nothing here checks it, so a
     * missing view surfaces only when its field is used.
     */
    private PhotoPreviewFragmentBinding(View root) {
        this.root = root;
        photoImageView = root.findViewById(R.id.photoImageView);
        photoNameContainer = root.findViewById(R.id.photoNameContainer);
        photoNameEditText = root.findViewById(R.id.photoNameEditText);
        photoNameErrorText = root.findViewById(R.id.photoNameErrorText);
        photoNameLabel = root.findViewById(R.id.photoNameLabel);
        remainingCharsText = root.findViewById(R.id.remainingCharsText);
    }

    public View getRoot() {
        return root;
    }

    public static PhotoPreviewFragmentBinding bind(View root) {
        return new PhotoPreviewFragmentBinding(root);
    }

    /**
     * With attachToParent true, LayoutInflater returns the parent rather than the inflated layout,
     * so bind and every lookup then work on the parent's whole tree.
     */
    public static PhotoPreviewFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.photo_preview_fragment, parent, attachToParent));
    }
}
