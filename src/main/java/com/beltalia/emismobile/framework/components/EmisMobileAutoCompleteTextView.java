package com.beltalia.emismobile.framework.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.beltalia.emismobile.framework.ResourceIds;

/**
 * An auto-complete field that, like the other Emis fields, drops touches while another window
 * covers it when the boolean resource says so.
 */
public class EmisMobileAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public EmisMobileAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
    }
}
