/*
 * A LinearLayoutManager that keeps RecyclerView auto-measuring switched off.
 */
package com.beltalia.emismobile.resources;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearLayoutManagerWithoutAutoMeasure extends LinearLayoutManager {
    public LinearLayoutManagerWithoutAutoMeasure(Context context){
        super(context);
    }

    @Override
    public void setAutoMeasureEnabled(boolean enabled) {
        // The requested value is ignored; false is always passed up.
        super.setAutoMeasureEnabled(false);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }
}
