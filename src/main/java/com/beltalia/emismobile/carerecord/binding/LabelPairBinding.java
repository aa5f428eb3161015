/*
 * Holds a title label and a value label passed in by the caller, stored as final fields without
 * checks.
 */
package com.beltalia.emismobile.carerecord.binding;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class LabelPairBinding {
    public final EmisTextView titleLabel;
    public final EmisTextView valueLabel;

    public LabelPairBinding(EmisTextView titleLabel, EmisTextView valueLabel) {
        this.titleLabel = titleLabel;
        this.valueLabel = valueLabel;
    }
}
