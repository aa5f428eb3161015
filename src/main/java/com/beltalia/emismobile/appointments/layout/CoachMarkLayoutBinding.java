package com.beltalia.emismobile.appointments.layout;

import android.view.View;
import android.widget.Button;

import com.beltalia.emismobile.appointments.R;

/**
 * Views of the coach-mark overlay.
 */
public final class CoachMarkLayoutBinding {
    public final View rootView;
    /** Null when the layout has no dismiss button. */
    public final Button dismissButton;

    private CoachMarkLayoutBinding(View rootView) {
        this.rootView = rootView;
        this.dismissButton = rootView.findViewById(R.id.dismiss_button);
    }

    public static CoachMarkLayoutBinding bind(View view) {
        return new CoachMarkLayoutBinding(view);
    }

    public View getRoot() {
        return rootView;
    }
}
