/*
 * Inflates the search bar layout and keeps its root CoordinatorLayout, input field, clear icon and
 * search icon; getRoot returns that root.
 */
package com.beltalia.emismobile.templates.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.templates.ResourceIds;

/**
 * Holds the view references of a search bar layout.
 */
public final class SearchBarBinding {

    //Views.
    public final CoordinatorLayout rootView;
    public final EditText inputField;
    public final EmisImageView clearIcon;
    public final EmisImageView searchIcon;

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

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static SearchBarBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
        // Inflates with attachToRoot false so the parent's layout params apply and the returned
        // view is the layout root itself, then attaches it by hand only when asked; a null parent
        // with attachToParent true throws.
        final View view = inflater.inflate(ResourceIds.Layout2.searchBar, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        // The layout root must be a CoordinatorLayout or the cast throws.
        return new SearchBarBinding(
                (CoordinatorLayout) view,
                view.findViewById(ResourceIds.ViewIds.inputField),
                view.findViewById(ResourceIds.ViewIds.clearIcon),
                view.findViewById(ResourceIds.ViewIds.searchIcon));
    }
}
