/*
 * Declares the typed view references and layout variables for an edit-image screen binding. Each
 * public final field is filled once, from the matching constructor argument, and is how callers
 * reach that view without a lookup. The three protected fields back the toolbarVisible,
 * cropVisible and viewModel variables, whose abstract setters leave storage and rebinding to a
 * concrete subclass. The class does no binding work of its own; it only passes the root and its
 * local observable field count to ViewDataBinding.
 */
package com.beltalia.emismobile.templates.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.templates.customview.EmisTextView;
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel;

/**
 * Abstract, so instances come only from a subclass that supplies every view and implements the
 * three setters.
 */
public abstract class EditImageFragmentBinding extends ViewDataBinding {

    /**
     * Fields follow the constructor's parameter order; adding or removing a view means changing
     * the field, the parameter, the assignment and every subclass call together.
     */
    public final ConstraintLayout toolbarContainer;
    public final EmisImageView imageView;
    public final ConstraintLayout imageContainer;
    public final EmisImageView zoomImage;
    public final ConstraintLayout bottomBar;
    public final LinearLayout colorPanel;
    public final EmisImageView undoButton;
    /**
     * Typed as plain View, so only View methods are available; the same holds for the other
     * divider fields.
     */
    public final View separator;
    public final ConstraintLayout panelLayout;
    public final LinearLayout brushPanel;
    public final EmisImageView eraseButton;
    public final LinearLayout textPanel;
    public final LinearLayout sizePanel;
    public final LinearLayout optionsPanel;
    /**
     * These two are the only spinners, and this class sets no adapter or selection listener on
     * them.
     */
    public final AppCompatSpinner colorSpinner;
    public final AppCompatSpinner sizeSpinner;
    /**
     * EmisImageView fields use the type from the framework view package.
     */
    public final EmisImageView saveButton;
    public final ConstraintLayout footer;
    public final View footerDivider;
    public final LinearLayout rotatePanel;
    public final EmisImageView rotateButton;
    public final LinearLayout flipPanel;
    public final LinearLayout cropPanel;
    public final LinearLayout lineWidthPanel;
    public final LinearLayout shapePanel;
    public final LinearLayout fillPanel;
    public final LinearLayout strokePanel;
    public final LinearLayout opacityPanel;
    public final LinearLayout arrowPanel;
    public final LinearLayout textSizePanel;
    public final LinearLayout fontPanel;
    public final LinearLayout alignPanel;
    public final LinearLayout boldPanel;
    public final LinearLayout italicPanel;
    public final View highlightDivider;
    public final EmisImageView clearButton;
    public final ConstraintLayout actionBar;
    public final View topDivider;
    public final LinearLayout leftPanel;
    public final LinearLayout rightPanel;
    public final View bottomDivider;
    public final LinearLayout bottomPanel;
    /**
     * Text labels use EmisTextView from the templates customview package.
     */
    public final EmisTextView titleLabel;
    public final EmisTextView subtitleLabel;
    public final EmisTextView cancelLabel;
    public final EmisTextView confirmLabel;
    public final EmisTextView hintLabel;
    public final EmisTextView valueLabel;
    public final EmisTextView unitLabel;
    public final View progressDivider;
    public final View statusDivider;
    public final EmisImageView helpButton;
    public final ConstraintLayout overlayLayout;

    /**
     * Boolean objects rather than primitives, so each variable can be null before its setter runs.
     */
    protected Boolean toolbarVisible;

    protected Boolean cropVisible;

    /**
     * Starts null; nothing in this class assigns it.
     */
    protected DrawingStateViewModel viewModel;

    /**
     * Protected, so only subclasses call it; they must pass 53 views in this exact order, and
     * swapping two of the same type compiles but binds the wrong view.
     */
    protected EditImageFragmentBinding(Object bindingComponent, View root, ConstraintLayout toolbarContainer,
          EmisImageView imageView,
          ConstraintLayout imageContainer,
          EmisImageView zoomImage,
          ConstraintLayout bottomBar,
          LinearLayout colorPanel,
          EmisImageView undoButton,
          View separator,
          ConstraintLayout panelLayout,
          LinearLayout brushPanel,
          EmisImageView eraseButton,
          LinearLayout textPanel,
          LinearLayout sizePanel,
          LinearLayout optionsPanel,
          AppCompatSpinner colorSpinner,
          AppCompatSpinner sizeSpinner,
          EmisImageView saveButton,
          ConstraintLayout footer,
          View footerDivider,
          LinearLayout rotatePanel,
          EmisImageView rotateButton,
          LinearLayout flipPanel,
          LinearLayout cropPanel,
          LinearLayout lineWidthPanel,
          LinearLayout shapePanel,
          LinearLayout fillPanel,
          LinearLayout strokePanel,
          LinearLayout opacityPanel,
          LinearLayout arrowPanel,
          LinearLayout textSizePanel,
          LinearLayout fontPanel,
          LinearLayout alignPanel,
          LinearLayout boldPanel,
          LinearLayout italicPanel,
          View highlightDivider,
          EmisImageView clearButton,
          ConstraintLayout actionBar,
          View topDivider,
          LinearLayout leftPanel,
          LinearLayout rightPanel,
          View bottomDivider,
          LinearLayout bottomPanel,
          EmisTextView titleLabel,
          EmisTextView subtitleLabel,
          EmisTextView cancelLabel,
          EmisTextView confirmLabel,
          EmisTextView hintLabel,
          EmisTextView valueLabel,
          EmisTextView unitLabel,
          View progressDivider,
          View statusDivider,
          EmisImageView helpButton,
          ConstraintLayout overlayLayout) {
        // The 18 tells ViewDataBinding how many local observable field slots to track for this
        // layout.
        super(bindingComponent, root, 18);
        // The assignments store references only; nothing here checks the arguments, so nulls are
        // accepted.
        this.toolbarContainer = toolbarContainer;
        this.imageView = imageView;
        this.imageContainer = imageContainer;
        this.zoomImage = zoomImage;
        this.bottomBar = bottomBar;
        this.colorPanel = colorPanel;
        this.undoButton = undoButton;
        this.separator = separator;
        this.panelLayout = panelLayout;
        this.brushPanel = brushPanel;
        this.eraseButton = eraseButton;
        this.textPanel = textPanel;
        this.sizePanel = sizePanel;
        this.optionsPanel = optionsPanel;
        this.colorSpinner = colorSpinner;
        this.sizeSpinner = sizeSpinner;
        this.saveButton = saveButton;
        this.footer = footer;
        this.footerDivider = footerDivider;
        this.rotatePanel = rotatePanel;
        this.rotateButton = rotateButton;
        this.flipPanel = flipPanel;
        this.cropPanel = cropPanel;
        this.lineWidthPanel = lineWidthPanel;
        this.shapePanel = shapePanel;
        this.fillPanel = fillPanel;
        this.strokePanel = strokePanel;
        this.opacityPanel = opacityPanel;
        this.arrowPanel = arrowPanel;
        this.textSizePanel = textSizePanel;
        this.fontPanel = fontPanel;
        this.alignPanel = alignPanel;
        this.boldPanel = boldPanel;
        this.italicPanel = italicPanel;
        this.highlightDivider = highlightDivider;
        this.clearButton = clearButton;
        this.actionBar = actionBar;
        this.topDivider = topDivider;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.bottomDivider = bottomDivider;
        this.bottomPanel = bottomPanel;
        this.titleLabel = titleLabel;
        this.subtitleLabel = subtitleLabel;
        this.cancelLabel = cancelLabel;
        this.confirmLabel = confirmLabel;
        this.hintLabel = hintLabel;
        this.valueLabel = valueLabel;
        this.unitLabel = unitLabel;
        this.progressDivider = progressDivider;
        this.statusDivider = statusDivider;
        this.helpButton = helpButton;
        this.overlayLayout = overlayLayout;
    }

    /**
     * Abstract: whether a call stores the model and schedules a rebind depends on the subclass.
     */
    public abstract void setViewModel(DrawingStateViewModel viewModel);

    /**
     * Accepts null as well as true or false, since the parameter is a Boolean.
     */
    public abstract void setToolbarVisible(Boolean toolbarVisible);

    public abstract void setCropVisible(Boolean cropVisible);
}
