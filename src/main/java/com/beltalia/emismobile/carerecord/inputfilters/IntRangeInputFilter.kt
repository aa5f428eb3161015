package com.beltalia.emismobile.carerecord.inputfilters

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only if the text it would produce parses to an Int within the
 * bounds. The bounds may be given in either order.
 */
class IntRangeInputFilter(private var min: Int, private var max: Int) : InputFilter {

	override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int,
	                    dend: Int): CharSequence? {
		try {
			// With min 1 and max 100, typing "5" after "10" gives 105, which is rejected.
			val inputValue = Integer.parseInt(dest.subSequence(0, dstart).toString() +
					source.subSequence(start, end) + dest.subSequence(dend, dest.length))
			if (max > min) {
				if (inputValue in min..max) return null
			} else {
				if (inputValue in max..min) return null
			}
		} catch (nfe: NumberFormatException) { }
		// An empty result drops the typed text, including when it is not a number. Returning null
		// keeps the edit as typed.
		return ""
	}
}
