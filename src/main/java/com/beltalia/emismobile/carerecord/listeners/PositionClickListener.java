/*
 * Forwards a view click to a callback along with the position fixed at construction, so one
 * callback can serve many rows and tell them apart by index.
 */
package com.beltalia.emismobile.carerecord.listeners;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    final int position;
    final PositionCallback callback;

    public PositionClickListener(PositionCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onPositionClicked(this.position);
    }

    public interface PositionCallback
    {
        public void onPositionClicked(int position);
    }
}
