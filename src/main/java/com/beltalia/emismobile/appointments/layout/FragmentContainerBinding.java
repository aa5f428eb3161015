package com.beltalia.emismobile.appointments.layout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

public final class FragmentContainerBinding {
    public final ConstraintLayout constraintLayout;
    public final FragmentContainerView fragmentContainer;

      /**
       * Only stores references: _rootView is exposed as constraintLayout, and nothing is checked
       * for null.
       */
      public FragmentContainerBinding(ConstraintLayout _rootView, FragmentContainerView fragmentContainer) {
        this.constraintLayout = _rootView;
        this.fragmentContainer = fragmentContainer;
      }
}
