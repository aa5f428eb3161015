/*
 * A RecyclerView whose layout constructor turns touch filtering on or off from a boolean resource,
 * so when it is on, touches are dropped while another window covers the view.
 */
package com.beltalia.emismobile.templates.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalia.emismobile.templates.ResourceIds;

public class EmisRecyclerView extends RecyclerView {

    public EmisRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setFilterTouchesWhenObscured(
                context.getResources().getBoolean(ResourceIds.BoolIds.filterTouchesWhenObscured));
    }
}
