/*
 * MaterialTextView that sets its touch filtering while obscured from the filterTouchesWhenObscured
 * boolean resource, read once in the constructor.
 */
package com.beltalia.emismobile.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import com.beltalia.emismobile.framework.ResourceIds;
import com.google.android.material.textview.MaterialTextView;

public class EmisTextView extends MaterialTextView {

	public EmisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
	}

}
