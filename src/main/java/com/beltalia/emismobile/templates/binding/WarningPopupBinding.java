/*
 * Immutable holder for the four views of the warning popup layout, with a factory that inflates
 * that layout and finds its header, content and close views by id. Callers holding views already
 * can use the constructor, which only stores them.
 */
package com.beltalia.emismobile.templates.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltalia.emismobile.templates.ResourceIds;

/**
 * Holds the view references of the warning popup layout.
 */
public final class WarningPopupBinding {

    // Views.
    public final LinearLayout root;
    public final TextView warningPopupHeader;
    public final TextView warningPopupContent;
    public final Button warningPopupClose;

    public WarningPopupBinding(
            final LinearLayout root,
            final TextView warningPopupHeader,
            final TextView warningPopupContent,
            final Button warningPopupClose) {

        this.root = root;
        this.warningPopupHeader = warningPopupHeader;
        this.warningPopupContent = warningPopupContent;
        this.warningPopupClose = warningPopupClose;
    }

    /**
     * parent and attachToParent go straight to LayoutInflater.inflate; the returned view is then
     * treated as the layout's root.
     */
    public static WarningPopupBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
        final View view = inflater.inflate(ResourceIds.Layout2.warningPopup, parent, attachToParent);
        // The root is cast to LinearLayout, and each child is looked up inside it. findViewById's
        // type is inferred from the constructor parameters, so a missing id gives null rather than
        // a cast error.
        return new WarningPopupBinding(
                (LinearLayout) view,
                view.findViewById(ResourceIds.ViewIds.warning_popup_header),
                view.findViewById(ResourceIds.ViewIds.warning_popup_content),
                view.findViewById(ResourceIds.ViewIds.warning_popup_close));
    }
}
