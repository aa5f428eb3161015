/*
 * Holds the root, recycler, empty-state and progress views of an appointments list layout so that
 * callers can reach them directly. There is no inflate method, so the caller must supply views it
 * has already found.
 */
package com.beltalia.emismobile.appointments.layout;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisRecyclerView;

public final class AppointmentsListBinding {
    public final LinearLayout rootLayout;
    public final EmisRecyclerView recyclerView;
    public final LinearLayout emptyLayout;
    public final LinearLayout progressLayout;

      public AppointmentsListBinding(LinearLayout _rootView, EmisRecyclerView recyclerView, LinearLayout emptyLayout, LinearLayout progressLayout) {
        this.rootLayout = _rootView;
        this.recyclerView = recyclerView;
        this.emptyLayout = emptyLayout;
        this.progressLayout = progressLayout;
      }

    public LinearLayout getRoot() {
        return rootLayout;
    }
}
