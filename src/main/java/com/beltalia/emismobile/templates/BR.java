package com.beltalia.emismobile.templates;

/**
 * Property ids of this module's bindings: _all marks every property, the others name the binding
 * variables of the annotation toolbar.
 */
public final class BR {
    public static final int _all = 0;
    public static final int cropVisible = 1;
    public static final int toolbarVisible = 2;
    public static final int viewModel = 3;

    private BR() {}
}
