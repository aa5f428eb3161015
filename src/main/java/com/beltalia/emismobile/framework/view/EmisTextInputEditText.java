/*
 * TextInputEditText that adds one InputFilter after its existing filters to reject inserted text
 * containing surrogate or other-symbol characters. It also applies the filterTouchesWhenObscured
 * resource.
 */
package com.beltalia.emismobile.framework.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import java.util.Arrays;

import com.beltalia.emismobile.framework.ResourceIds;
import com.google.android.material.textfield.TextInputEditText;

public class EmisTextInputEditText extends TextInputEditText {

	public InputFilter charFilter;

	public EmisTextInputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// rejects input containing surrogate characters or other symbols
		InputFilter[] existingFilters = getFilters();
		// setFilters replaces the whole set, so copying into an array one longer keeps the
		// existing filters and runs the new one last.
		InputFilter[] filters = Arrays.copyOf(existingFilters, existingFilters.length + 1);
		filters[existingFilters.length] = charFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int index = start; index < end; index += 1) {
					int charType = Character.getType(source.charAt(index));

					// One matching char rejects the whole insertion: an emoji arrives as a
					// surrogate pair, and pasting "ab©" returns "", so neither is inserted. A
					// deletion has start equal to end and returns null, which leaves the edit
					// unchanged.
					if ((charType == Character.SURROGATE) || (charType == Character.OTHER_SYMBOL)) {
						return "";
					}
				}

				return null;
			}
		};
		setFilters(filters);

		setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
	}

}
