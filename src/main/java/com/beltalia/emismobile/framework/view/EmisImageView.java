/*
 * AppCompatImageView that applies the boolean resource filterTouchesWhenObscured to its touch
 * filtering as soon as it is constructed.
 */
package com.beltalia.emismobile.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.beltalia.emismobile.framework.ResourceIds;

public class EmisImageView extends AppCompatImageView {

	public EmisImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
	}

}
