package com.beltalia.emismobile.templates.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.beltalia.emismobile.templates.ResourceIds;

/**
 * Custom TextView control which applies setFilterTouchesWhenObscured
 * to help stop certain types of attack.
 */
public class EmisTextView extends TextView
{
    public EmisTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // Read from a boolean resource; when true, touches while the view is covered are dropped.
        setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolIds.filterTouchesWhenObscured));
    }
}
