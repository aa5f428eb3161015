/*
 * Holds fourteen view references for a panel: a root LinearLayout, title and subtitle text, a
 * content layout with an image, label and detail, a button layout with one Button, a list layout
 * with a recycler list, and footer text and icon views. Nothing here looks up or configures any of
 * them.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.Button;
import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class ListPanelBinding {
    public final LinearLayout rootLayout;
    public final EmisTextView titleView;
    public final EmisTextView subtitleView;
    public final LinearLayout contentLayout;
    public final EmisImageView imageView;
    public final EmisTextView labelView;
    public final EmisTextView detailView;
    public final LinearLayout buttonLayout;
    public final Button actionButton;
    public final LinearLayout listLayout;
    /**
     * Only the reference is kept; this holder sets no adapter or layout manager on the list.
     */
    public final EmisRecyclerView itemList;
    public final EmisTextView footerView;
    public final EmisImageView footerIcon;
    public final EmisTextView footerText;


    /**
     * Stores every argument unchanged and in parameter order; no argument is checked for null.
     */
    public ListPanelBinding(LinearLayout rootLayout, EmisTextView titleView, EmisTextView subtitleView, LinearLayout contentLayout, EmisImageView imageView, EmisTextView labelView, EmisTextView detailView, LinearLayout buttonLayout, Button actionButton, LinearLayout listLayout, EmisRecyclerView itemList, EmisTextView footerView, EmisImageView footerIcon, EmisTextView footerText) {
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.contentLayout = contentLayout;
        this.imageView = imageView;
        this.labelView = labelView;
        this.detailView = detailView;
        this.buttonLayout = buttonLayout;
        this.actionButton = actionButton;
        this.listLayout = listLayout;
        this.itemList = itemList;
        this.footerView = footerView;
        this.footerIcon = footerIcon;
        this.footerText = footerText;
    }
}
