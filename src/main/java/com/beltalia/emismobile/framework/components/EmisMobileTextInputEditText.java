package com.beltalia.emismobile.framework.components;

import android.content.Context;
import android.util.AttributeSet;

import com.beltalia.emismobile.framework.view.EmisTextInputEditText;

/**
 * The text input field the care record forms use: an EmisTextInputEditText (symbols and emoji
 * rejected, touches dropped while obscured) under the components package name.
 */
public class EmisMobileTextInputEditText extends EmisTextInputEditText {

    public EmisMobileTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
