package com.beltalia.emismobile.carerecord;

/** The data-binding variable ids of the care record layouts. */
public class BR {
    public static final int _all = 0;
    public static final int boundFlag = 1;
    public static final int cropVisible = 2;
    public static final int toolbarVisible = 3;
    public static final int viewModel = 4;
}
