/*
 * Groups a container layout, a recycler view and a title text view into one object whose final
 * fields are set once by the constructor and then read directly by callers.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class RecordListViews {

    public final LinearLayout container;
    public final EmisRecyclerView recycler;
    public final EmisTextView title;

    public RecordListViews(LinearLayout container, EmisRecyclerView recycler, EmisTextView title) {
        this.container = container;
        this.recycler = recycler;
        this.title = title;
    }
}
