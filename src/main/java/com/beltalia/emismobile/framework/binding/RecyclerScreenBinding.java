/*
 * Holds the fourteen views of a screen rooted in a RelativeLayout: four recycler lists, a
 * NestedScrollView, a header layout and several text views. bind fills them from a view tree that
 * already exists. Because bind only looks up ids, the caller handles inflation and must pass the
 * layout's root view.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

import com.beltalia.emismobile.framework.R;

import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class RecyclerScreenBinding {
    public final RelativeLayout rootLayout;
    public final EmisTextView titleView;
    public final EmisTextView subtitleView;
    public final EmisRecyclerView primaryList;
    public final NestedScrollView scrollView;
    public final EmisRecyclerView secondaryList;
    public final RelativeLayout headerLayout;
    public final EmisTextView headerTitle;
    public final EmisTextView headerSubtitle;
    public final EmisTextView footerText;
    public final EmisRecyclerView footerList;
    public final EmisTextView emptyView;
    public final EmisRecyclerView listView;
    public final EmisTextView noticeView;


    /**
     * Stores every argument as given, without copying or checking it.
     */
    public RecyclerScreenBinding(RelativeLayout rootLayout, EmisTextView titleView, EmisTextView subtitleView, EmisRecyclerView primaryList, NestedScrollView scrollView, EmisRecyclerView secondaryList, RelativeLayout headerLayout, EmisTextView headerTitle, EmisTextView headerSubtitle, EmisTextView footerText, EmisRecyclerView footerList, EmisTextView emptyView, EmisRecyclerView listView, EmisTextView noticeView) {
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.primaryList = primaryList;
        this.scrollView = scrollView;
        this.secondaryList = secondaryList;
        this.headerLayout = headerLayout;
        this.headerTitle = headerTitle;
        this.headerSubtitle = headerSubtitle;
        this.footerText = footerText;
        this.footerList = footerList;
        this.emptyView = emptyView;
        this.listView = listView;
        this.noticeView = noticeView;
    }

    /**
     * Binds layout recycler_screen (the sync result dialog): header title and failed-items
     * subtitle, the failed, completed, overwritten and warning lists with their headers, and the
     * close (titleView) and sync-again (noticeView) buttons.
     */
    public static RecyclerScreenBinding bind(View view) {
        // The cast requires view itself to be the RelativeLayout root; passing a child view or a
        // root of another class throws ClassCastException.
        RelativeLayout root = (RelativeLayout) view;
        // Field names do not line up with ids: subtitleView gets sync_completed_header,
        // primaryList gets sync_completed_list, secondaryList gets sync_failed_list, footerText
        // and footerList get the overwritten header and list, and emptyView and listView get the
        // warnings header and list. Find a view by its id, not by its field name. Any id absent
        // from the tree leaves a null field.
        return new RecyclerScreenBinding(root, root.findViewById(R.id.title_view), root.findViewById(R.id.sync_completed_header),
                root.findViewById(R.id.sync_completed_list), root.findViewById(R.id.sync_error_scroll),
                root.findViewById(R.id.sync_failed_list), root.findViewById(R.id.sync_error_header),
                root.findViewById(R.id.sync_error_header_title), root.findViewById(R.id.sync_error_header_subtitle),
                root.findViewById(R.id.sync_overwritten_header), root.findViewById(R.id.sync_overwritten_list),
                root.findViewById(R.id.sync_warnings_header), root.findViewById(R.id.sync_warnings_list),
                root.findViewById(R.id.notice_view));
    }
}
