package com.beltalia.emismobile.testing

import android.widget.AbsSpinner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAdapterView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * A spinner's setSelection as the platform runs it: the listener hears of a selection when it changes.
 * Robolectric's own shadow calls the listener on every setSelection, so a form that re-selects the same
 * item from its listener (the medication form's issue method) would loop forever.
 */
@Implements(AbsSpinner::class)
class PlatformSpinner : ShadowAdapterView<android.widget.SpinnerAdapter>() {
    @RealObject
    private lateinit var spinner: AbsSpinner

    @Implementation
    protected fun setSelection(position: Int) = reflector(Spinner::class.java, spinner).setSelection(position)

    @ForType(AbsSpinner::class)
    interface Spinner {
        @Direct
        fun setSelection(position: Int)
    }
}
