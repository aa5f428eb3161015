/*
 * RecyclerView that turns touch filtering while obscured on or off according to the
 * filterTouchesWhenObscured boolean resource at construction.
 */
package com.beltalia.emismobile.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalia.emismobile.framework.ResourceIds;

public class EmisRecyclerView extends RecyclerView {

	public EmisRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
	}

}
