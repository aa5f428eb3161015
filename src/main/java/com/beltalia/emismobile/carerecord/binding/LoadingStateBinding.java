/*
 * Holds the views of a loading-state panel: an icon in its container, a progress spinner, a
 * message label in its container, and left and right icons. All are stored as final fields exactly
 * as passed.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class LoadingStateBinding {
    public final LinearLayout rootPanel;
    public final ImageView iconImage;
    public final RelativeLayout iconContainer;
    public final ProgressBar loadingSpinner;
    public final EmisTextView messageLabel;
    public final RelativeLayout messageContainer;
    public final ImageView leftIcon;
    public final ImageView rightIcon;

    /**
     * Positional parameters, several of the same type (ImageView, RelativeLayout). Swapped
     * arguments compile but bind the wrong views, and null arguments are stored as null.
     */
    public LoadingStateBinding(LinearLayout rootPanel, ImageView iconImage,
            RelativeLayout iconContainer, ProgressBar loadingSpinner,
            EmisTextView messageLabel, RelativeLayout messageContainer,
            ImageView leftIcon, ImageView rightIcon) {
        this.rootPanel = rootPanel;
        this.iconImage = iconImage;
        this.iconContainer = iconContainer;
        this.loadingSpinner = loadingSpinner;
        this.messageLabel = messageLabel;
        this.messageContainer = messageContainer;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
    }
}
