package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the views of the sync progress dialog (layout sync_progress_dialog): the progress ring
 * image, the progress text and the message under it.
 */
public final class SyncProgressDialogBinding {
    private final RelativeLayout root;
    public final LinearLayout container;
    public final RelativeLayout rootLayout;
    public final EmisImageView progressImage;
    public final EmisTextView progressText;
    public final EmisTextView msgText;

    public SyncProgressDialogBinding(RelativeLayout root, LinearLayout container, RelativeLayout rootLayout,
            EmisImageView progressImage, EmisTextView progressText, EmisTextView msgText) {
        this.root = root;
        this.container = container;
        this.rootLayout = rootLayout;
        this.progressImage = progressImage;
        this.progressText = progressText;
        this.msgText = msgText;
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
