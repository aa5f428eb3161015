/*
 * EditText that reads the boolean resource filterTouchesWhenObscured once, at construction, and
 * applies it to touch filtering for this view.
 */
package com.beltalia.emismobile.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.beltalia.emismobile.framework.ResourceIds;

public class EmisEditText extends EditText {


    public EmisEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
    }
}
