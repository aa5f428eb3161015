package com.beltalia.emismobile.templates.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.beltalia.emismobile.templates.ResourceIds;
import com.google.android.material.textfield.TextInputEditText;

public class EmisTextInputEditText extends TextInputEditText {

    public EmisTextInputEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read from a boolean resource; when true, touches while the view is covered are dropped.
        setFilterTouchesWhenObscured(
                context.getResources().getBoolean(ResourceIds.BoolIds.filterTouchesWhenObscured));
    }

    /**
     * Acts only on ACTION_UP of back; ACTION_DOWN passes straight through.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //Keyboard has a back event..
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            //Move focus to the root view.
            getRootView().requestFocus();
        }

        //Allow the Keyboard to attempt closing and/or the Activity to close.
        return super.onKeyPreIme(keyCode, event);
    }

}
