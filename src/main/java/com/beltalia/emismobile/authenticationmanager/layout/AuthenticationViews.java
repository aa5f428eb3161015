/*
 * Groups one screen's header, footer, results list, scroll container and three text views into a
 * single immutable holder. The constructor stores the references exactly as passed and does no
 * inflation or lookup. Its parameter order differs from the field declaration order, so callers
 * must match the constructor signature, not the field list.
 */
package com.beltalia.emismobile.authenticationmanager.layout;

import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class AuthenticationViews {
    public final LinearLayout footerLayout;
    public final LinearLayout headerLayout;
    public final EmisTextView messageView;
    public final EmisRecyclerView resultsList;
    public final EmisTextView subtitleView;
    public final EmisTextView titleView;
    public final NestedScrollView scrollView;

    public AuthenticationViews(LinearLayout headerLayout, LinearLayout footerLayout,
            EmisRecyclerView resultsList, NestedScrollView scrollView, EmisTextView titleView,
            EmisTextView subtitleView, EmisTextView messageView) {
        this.headerLayout = headerLayout;
        this.footerLayout = footerLayout;
        this.resultsList = resultsList;
        this.scrollView = scrollView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.messageView = messageView;
    }
}
