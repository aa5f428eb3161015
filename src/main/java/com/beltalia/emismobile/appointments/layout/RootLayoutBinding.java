/*
 * Wraps a single LinearLayout root view, supplied by the caller, as a public final field.
 */
package com.beltalia.emismobile.appointments.layout;

import android.widget.LinearLayout;

public final class RootLayoutBinding {
    public final LinearLayout rootLayout;

      public RootLayoutBinding(LinearLayout _rootView) {
        this.rootLayout = _rootView;
      }
}
