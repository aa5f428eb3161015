package com.beltalia.emismobile.templates.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.beltalia.emismobile.templates.ResourceIds;

/**
 * Custom EditText control which applies setFilterTouchesWhenObscured
 * to help stop certain types of attack.
 */
public class EmisEditText extends AppCompatEditText {

    public EmisEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read from a boolean resource, so it can vary by configuration; when true, touches
        // arriving while another window covers the view are dropped.
        setFilterTouchesWhenObscured(
                context.getResources().getBoolean(ResourceIds.BoolIds.filterTouchesWhenObscured));
    }

    /**
     * Acts only on ACTION_UP; the matching ACTION_DOWN passes through untouched.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //Keyboard has a back event..
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {

            // Move focus to the root view.
            getRootView().requestFocus();
        }

        // Allow the keyboard to attempt closing and/or the activity to close.
        return super.onKeyPreIme(keyCode, event);
    }

}
