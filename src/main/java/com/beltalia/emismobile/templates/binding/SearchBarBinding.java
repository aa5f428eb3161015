package com.beltalia.emismobile.templates.binding;

import android.widget.EditText;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.beltalia.emismobile.framework.view.EmisImageView;

/**
 * Holds the view references of a search bar layout.
 */
public final class SearchBarBinding {

    //Views.
    public final CoordinatorLayout rootView;
    /**
     * The root is a CoordinatorLayout and the input is a plain EditText.
     */
    public final EditText inputField;
    public final EmisImageView clearIcon;
    public final EmisImageView searchIcon;

    /**
     * clearIcon and searchIcon share a type, so swapping their arguments still compiles.
     */
    public SearchBarBinding(
            final CoordinatorLayout rootView,
            final EditText inputField,
            final EmisImageView clearIcon,
            final EmisImageView searchIcon) {

        this.rootView = rootView;
        this.inputField = inputField;
        this.clearIcon = clearIcon;
        this.searchIcon = searchIcon;
    }
}
