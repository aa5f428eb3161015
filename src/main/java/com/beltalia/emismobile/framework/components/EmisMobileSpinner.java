package com.beltalia.emismobile.framework.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.beltalia.emismobile.framework.ResourceIds;

/**
 * A spinner that drops touches while another window covers it when the boolean resource says so.
 */
public class EmisMobileSpinner extends AppCompatSpinner {

    public EmisMobileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
    }
}
