/*
 * Holds the views of one observation section as they were passed to the constructor. Nothing here
 * inflates a layout or looks up an id, so a caller must find every view first and pass them in the
 * constructor's order. The root is private and reached only through getRoot. The other nine views
 * are public final fields that can be read directly but never reassigned.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a Observation layout, handed in by the fragment that finds them.
 */
public final class ObservationBinding {
    private final android.widget.LinearLayout root;
    public final android.widget.LinearLayout consultationSectionLayout;
    public final android.widget.LinearLayout consultationPhotoHeader;
    public final androidx.recyclerview.widget.RecyclerView consultationPhotoList;
    public final androidx.recyclerview.widget.RecyclerView consultationSectionAnnotationList;
    public final androidx.recyclerview.widget.RecyclerView consultationSectionChildAnnotationsList;
    public final android.widget.LinearLayout consultationSectionChildContainer;
    public final androidx.recyclerview.widget.RecyclerView consultationSectionChildObservationsList;
    public final android.widget.TextView consultationSectionChildTitle;
    public final android.widget.ImageView consultationSectionChildExpandIcon;

    /**
     * No argument is checked, so a null passed in stays null in its field. Several parameters
     * share a type: four are RecyclerViews and three besides root are LinearLayouts. Passing two
     * of them in swapped order still compiles and only pairs a field with the wrong view at run
     * time.
     */
    public ObservationBinding(android.widget.LinearLayout root, android.widget.LinearLayout consultationSectionLayout, android.widget.LinearLayout consultationPhotoHeader, androidx.recyclerview.widget.RecyclerView consultationPhotoList, androidx.recyclerview.widget.RecyclerView consultationSectionAnnotationList, androidx.recyclerview.widget.RecyclerView consultationSectionChildAnnotationsList, android.widget.LinearLayout consultationSectionChildContainer, androidx.recyclerview.widget.RecyclerView consultationSectionChildObservationsList, android.widget.TextView consultationSectionChildTitle, android.widget.ImageView consultationSectionChildExpandIcon) {
        this.root = root;
        this.consultationSectionLayout = consultationSectionLayout;
        this.consultationPhotoHeader = consultationPhotoHeader;
        this.consultationPhotoList = consultationPhotoList;
        this.consultationSectionAnnotationList = consultationSectionAnnotationList;
        this.consultationSectionChildAnnotationsList = consultationSectionChildAnnotationsList;
        this.consultationSectionChildContainer = consultationSectionChildContainer;
        this.consultationSectionChildObservationsList = consultationSectionChildObservationsList;
        this.consultationSectionChildTitle = consultationSectionChildTitle;
        this.consultationSectionChildExpandIcon = consultationSectionChildExpandIcon;
    }

    /**
     * Returns the root exactly as given to the constructor, with no lookup and no null check.
     */
    public android.widget.LinearLayout getRoot() {
        return root;
    }
}
