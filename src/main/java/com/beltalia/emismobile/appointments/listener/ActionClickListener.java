/*
 * Forwards every click to the Callback's onAction, whichever view was clicked; actionCode is
 * always set to 1 and onClick does not read it.
 */
package com.beltalia.emismobile.appointments.listener;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    final Callback callback;
    final int actionCode;

    public ActionClickListener(Callback callback) {
        this.callback = callback;
        this.actionCode = 1;
    }

    @Override
    public final void onClick(View view) {
        this.callback.onAction();
    }

    public static interface Callback {
        void onAction();
    }
}
