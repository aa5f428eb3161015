package com.beltalia.emismobile.framework.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.beltalia.emismobile.framework.view.EmisEditText;

/**
 * An EmisEditText that reports keys pressed while the soft keyboard is shown (back, above all),
 * which the search fields use to hide their cursor.
 */
public class EmisMobileEditText extends EmisEditText {

    public interface KeyImeChangeListener {
        void onKeyImeChange(int keyCode, KeyEvent event);
    }

    private KeyImeChangeListener keyImeChangeListener;

    public EmisMobileEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyImeChange(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
