/*
 * Inflates the fragment container layout and keeps its ConstraintLayout root and its
 * FragmentContainerView child for the caller.
 */
package com.beltalia.emismobile.appointments.layout;

import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.beltalia.emismobile.appointments.R;

public final class FragmentContainerBinding {
    public final ConstraintLayout constraintLayout;
    public final FragmentContainerView fragmentContainer;

      public FragmentContainerBinding(ConstraintLayout _rootView, FragmentContainerView fragmentContainer) {
        this.constraintLayout = _rootView;
        this.fragmentContainer = fragmentContainer;
      }

    public static FragmentContainerBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent and attachToRoot false means the caller must add the
        // returned root to a hierarchy itself. It also means no parent layout params are applied
        // to the root.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.fragment_container, null, false);
        return new FragmentContainerBinding(root, root.findViewById(R.id.fragment_container));
    }

    public ConstraintLayout getRoot() {
        return constraintLayout;
    }
}
