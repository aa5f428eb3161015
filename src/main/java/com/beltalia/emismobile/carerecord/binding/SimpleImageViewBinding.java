/*
 * Holds the views of one photo item exactly as passed to the constructor: its root, the photo
 * container and image, its text fields and its three buttons. Nothing here inflates or looks up
 * views, and getRoot returns the same object as the public rootView field.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a SimpleImageView layout, handed in by the fragment that finds them.
 */
public final class SimpleImageViewBinding {
    public final android.widget.LinearLayout rootView;
    public final android.widget.RelativeLayout photoContainer;
    public final android.widget.ImageView photoImage;
    public final android.widget.TextView discardButton;
    public final android.widget.TextView capturedDate;
    public final android.widget.TextView fileName;
    public final android.widget.TextView status;
    public final android.widget.TextView renameButton;
    public final android.widget.TextView retakeButton;

    /**
     * Six parameters in a row are TextViews, so an ordering mistake among them compiles and only
     * shows as the wrong text or click target at run time. No argument is null-checked.
     */
    public SimpleImageViewBinding(android.widget.LinearLayout rootView, android.widget.RelativeLayout photoContainer, android.widget.ImageView photoImage, android.widget.TextView discardButton, android.widget.TextView capturedDate, android.widget.TextView fileName, android.widget.TextView status, android.widget.TextView renameButton, android.widget.TextView retakeButton) {
        this.rootView = rootView;
        this.photoContainer = photoContainer;
        this.photoImage = photoImage;
        this.discardButton = discardButton;
        this.capturedDate = capturedDate;
        this.fileName = fileName;
        this.status = status;
        this.renameButton = renameButton;
        this.retakeButton = retakeButton;
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }
}
