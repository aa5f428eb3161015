/*
 * Holds the settings screen's views, handed in already found, so the settings code reaches each
 * through a named final field. It has no inflate or bind of its own, so the caller looks up every
 * view under root and passes them in. Besides root, it keeps an inner main layout, a layout for
 * the location row and a plain View used as the divider.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * The settings screen's views (layout settings_fragment): consultation type row, location spinner,
 * divider and the application information link.
 */
public final class SettingsBinding {
    private final LinearLayout root;
    public final LinearLayout settingsMainLayout;
    public final EmisTextView settingsConsultationTypeLabel;
    public final EmisTextView settingsConsultationTypeText;
    public final EmisTextView settingsLocationLabel;
    public final EmisTextView settingsApplicationInformationText;
    public final LinearLayout settingsLocationLayout;
    public final View settingsBottomDivider;
    /**
     * Typed as AppCompatSpinner, so an EmisMobileSpinner, which extends it, can be passed here.
     */
    public final AppCompatSpinner settingsLocationSpinner;
    public final EmisTextView settingsLocationText;

    /**
     * Nine of the ten arguments are views of only three types. Two swapped EmisTextView or
     * LinearLayout arguments still compile but bind the wrong view, and no argument is checked for
     * null.
     */
    public SettingsBinding(LinearLayout root, LinearLayout settingsMainLayout, EmisTextView settingsConsultationTypeLabel,
                           EmisTextView settingsConsultationTypeText, EmisTextView settingsLocationLabel,
                           EmisTextView settingsApplicationInformationText, LinearLayout settingsLocationLayout,
                           View settingsBottomDivider, AppCompatSpinner settingsLocationSpinner, EmisTextView settingsLocationText) {
        this.root = root;
        this.settingsMainLayout = settingsMainLayout;
        this.settingsConsultationTypeLabel = settingsConsultationTypeLabel;
        this.settingsConsultationTypeText = settingsConsultationTypeText;
        this.settingsLocationLabel = settingsLocationLabel;
        this.settingsApplicationInformationText = settingsApplicationInformationText;
        this.settingsLocationLayout = settingsLocationLayout;
        this.settingsBottomDivider = settingsBottomDivider;
        this.settingsLocationSpinner = settingsLocationSpinner;
        this.settingsLocationText = settingsLocationText;
    }

    public LinearLayout getRoot() {
        return root;
    }
}
