/*
 * Holds the views and nested row bindings of one care-record form as public final fields, so
 * callers can read and update them without repeated lookups. Every reference arrives through the
 * single constructor and is stored unchanged. The class does no lookup, cast or null check of its
 * own, so whatever the caller resolved, including null, is exactly what the fields expose. Two
 * different EmisTextView classes and two EmisEditText classes are mixed: the imported ones come
 * from templates.customview and the fully qualified ones from framework.view. Each field accepts
 * only the class it is declared with.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.templates.customview.EmisEditText;
import com.beltalia.emismobile.templates.customview.EmisTextView;

/**
 * Every field is final and is assigned once in the constructor. After construction a field cannot
 * point at a different view; only the state of the view it holds can change.
 */
public final class CareRecordFormBinding {
    public final LinearLayout rootPanel;
    /**
     * Nested binding passed in already built; this class neither creates it nor checks it for
     * null.
     */
    public final CareRecordItemBinding sectionBinding;
    public final EmisTextView headingLabel;
    public final EmisTextView subheadingLabel;
    public final LinearLayout detailPanel;
    /**
     * A DetailRowBinding normally comes from DetailRowBinding.bind, which has already checked its
     * five labels for null. This constructor adds no further check, and a null argument is stored
     * as null.
     */
    public final DetailRowBinding detailRowBinding;
    public final EmisTextView noteLabel;
    /**
     * Fully qualified because the imported EmisTextView is the templates.customview class.
     * summaryLabel, actionDetailLabel, actionNoteLabel, authorLabel and categoryDetailLabel use
     * the framework.view class instead, and a view of one kind cannot be passed where the other is
     * declared.
     */
    public final com.beltalia.emismobile.framework.view.EmisTextView summaryLabel;
    public final LinearLayout summaryPanel;
    public final LinearLayout addressPanel;
    public final LinearLayout phonePanel;
    public final LinearLayout emailPanel;
    public final LinearLayout dobPanel;
    public final LinearLayout genderPanel;
    public final LinearLayout ethnicityPanel;
    /**
     * nameInput, notesInput, statusInput, valueInput, categoryInput and tagInput use the imported
     * templates.customview EmisEditText.
     */
    public final EmisEditText nameInput;
    public final EmisTextView nameLabel;
    public final EmisEditText notesInput;
    public final LinearLayout notesPanel;
    public final LinearLayout detailsPanel;
    public final EmisTextView detailsLabel;
    public final LinearLayout statusPanel;
    public final EmisEditText statusInput;
    public final EmisEditText valueInput;
    public final LinearLayout valuePanel;
    public final LinearLayout unitPanel;
    public final LinearLayout datePanel;
    public final LinearLayout timePanel;
    public final LinearLayout reasonPanel;
    public final LinearLayout outcomePanel;
    public final LinearLayout actionPanel;
    public final EmisTextView actionLabel;
    public final com.beltalia.emismobile.framework.view.EmisTextView actionDetailLabel;
    public final com.beltalia.emismobile.framework.view.EmisTextView actionNoteLabel;
    public final EmisTextView actionStatusLabel;
    /**
     * actionInput and actionNotesInput use the framework.view EmisEditText, unlike the other
     * inputs of this form.
     */
    public final com.beltalia.emismobile.framework.view.EmisEditText actionInput;
    public final EmisTextView actionDateLabel;
    public final EmisTextView actionTimeLabel;
    public final com.beltalia.emismobile.framework.view.EmisEditText actionNotesInput;
    /**
     * reviewLabel through signoffNoteLabel are eight fields of the same imported type declared in
     * a row, so the compiler cannot tell them apart when arguments are passed by position.
     */
    public final EmisTextView reviewLabel;
    public final EmisTextView reviewDateLabel;
    public final EmisTextView reviewStatusLabel;
    public final EmisTextView reviewNoteLabel;
    public final EmisTextView signoffLabel;
    public final EmisTextView signoffDateLabel;
    public final EmisTextView signoffStatusLabel;
    public final EmisTextView signoffNoteLabel;
    public final com.beltalia.emismobile.framework.view.EmisTextView authorLabel;
    public final EmisTextView authorRoleLabel;
    public final EmisTextView authorDateLabel;
    public final EmisTextView authorNoteLabel;
    public final EmisTextView approverLabel;
    public final EmisTextView approverDateLabel;
    public final EmisTextView approverNoteLabel;
    public final EmisTextView dueLabel;
    public final EmisTextView dueDateLabel;
    public final EmisTextView priorityLabel;
    public final EmisTextView priorityNoteLabel;
    public final EmisTextView categoryLabel;
    public final EmisEditText categoryInput;
    public final com.beltalia.emismobile.framework.view.EmisTextView categoryDetailLabel;
    public final EmisTextView tagLabel;
    public final EmisTextView tagDateLabel;
    public final EmisTextView tagStatusLabel;
    public final EmisTextView tagNoteLabel;
    public final EmisEditText tagInput;
    public final EmisTextView tagSummaryLabel;

    /**
     * Parameters are positional, and long runs of them share a type, such as the review, signoff,
     * approver and tag label groups. Swapping two of them still compiles and silently shows
     * content in the wrong view, so callers must pass arguments in exactly the declared order. For
     * example, passing reviewDateLabel where reviewStatusLabel is expected is only noticed when
     * the screen is seen.
     */
    public CareRecordFormBinding(LinearLayout rootPanel, CareRecordItemBinding sectionBinding,
            EmisTextView headingLabel, EmisTextView subheadingLabel, LinearLayout detailPanel,
            DetailRowBinding detailRowBinding, EmisTextView noteLabel,
            com.beltalia.emismobile.framework.view.EmisTextView summaryLabel,
            LinearLayout summaryPanel, LinearLayout addressPanel, LinearLayout phonePanel,
            LinearLayout emailPanel, LinearLayout dobPanel, LinearLayout genderPanel,
            LinearLayout ethnicityPanel, EmisEditText nameInput, EmisTextView nameLabel,
            EmisEditText notesInput, LinearLayout notesPanel, LinearLayout detailsPanel,
            EmisTextView detailsLabel, LinearLayout statusPanel, EmisEditText statusInput,
            EmisEditText valueInput, LinearLayout valuePanel, LinearLayout unitPanel,
            LinearLayout datePanel, LinearLayout timePanel, LinearLayout reasonPanel,
            LinearLayout outcomePanel, LinearLayout actionPanel, EmisTextView actionLabel,
            com.beltalia.emismobile.framework.view.EmisTextView actionDetailLabel,
            com.beltalia.emismobile.framework.view.EmisTextView actionNoteLabel,
            EmisTextView actionStatusLabel,
            com.beltalia.emismobile.framework.view.EmisEditText actionInput,
            EmisTextView actionDateLabel, EmisTextView actionTimeLabel,
            com.beltalia.emismobile.framework.view.EmisEditText actionNotesInput,
            EmisTextView reviewLabel, EmisTextView reviewDateLabel,
            EmisTextView reviewStatusLabel, EmisTextView reviewNoteLabel,
            EmisTextView signoffLabel, EmisTextView signoffDateLabel,
            EmisTextView signoffStatusLabel, EmisTextView signoffNoteLabel,
            com.beltalia.emismobile.framework.view.EmisTextView authorLabel,
            EmisTextView authorRoleLabel, EmisTextView authorDateLabel,
            EmisTextView authorNoteLabel, EmisTextView approverLabel,
            EmisTextView approverDateLabel, EmisTextView approverNoteLabel, EmisTextView dueLabel,
            EmisTextView dueDateLabel, EmisTextView priorityLabel, EmisTextView priorityNoteLabel,
            EmisTextView categoryLabel, EmisEditText categoryInput,
            com.beltalia.emismobile.framework.view.EmisTextView categoryDetailLabel,
            EmisTextView tagLabel, EmisTextView tagDateLabel,
            EmisTextView tagStatusLabel, EmisTextView tagNoteLabel, EmisEditText tagInput,
            EmisTextView tagSummaryLabel) {
        // Each line stores the parameter reference directly in the field of the same name. No
        // assignment reads another field, so their order does not affect the result.
        this.rootPanel = rootPanel;
        this.sectionBinding = sectionBinding;
        this.headingLabel = headingLabel;
        this.subheadingLabel = subheadingLabel;
        this.detailPanel = detailPanel;
        this.detailRowBinding = detailRowBinding;
        this.noteLabel = noteLabel;
        this.summaryLabel = summaryLabel;
        this.summaryPanel = summaryPanel;
        this.addressPanel = addressPanel;
        this.phonePanel = phonePanel;
        this.emailPanel = emailPanel;
        this.dobPanel = dobPanel;
        this.genderPanel = genderPanel;
        this.ethnicityPanel = ethnicityPanel;
        this.nameInput = nameInput;
        this.nameLabel = nameLabel;
        this.notesInput = notesInput;
        this.notesPanel = notesPanel;
        this.detailsPanel = detailsPanel;
        this.detailsLabel = detailsLabel;
        this.statusPanel = statusPanel;
        this.statusInput = statusInput;
        this.valueInput = valueInput;
        this.valuePanel = valuePanel;
        this.unitPanel = unitPanel;
        this.datePanel = datePanel;
        this.timePanel = timePanel;
        this.reasonPanel = reasonPanel;
        this.outcomePanel = outcomePanel;
        this.actionPanel = actionPanel;
        this.actionLabel = actionLabel;
        this.actionDetailLabel = actionDetailLabel;
        this.actionNoteLabel = actionNoteLabel;
        this.actionStatusLabel = actionStatusLabel;
        this.actionInput = actionInput;
        this.actionDateLabel = actionDateLabel;
        this.actionTimeLabel = actionTimeLabel;
        this.actionNotesInput = actionNotesInput;
        this.reviewLabel = reviewLabel;
        this.reviewDateLabel = reviewDateLabel;
        this.reviewStatusLabel = reviewStatusLabel;
        this.reviewNoteLabel = reviewNoteLabel;
        this.signoffLabel = signoffLabel;
        this.signoffDateLabel = signoffDateLabel;
        this.signoffStatusLabel = signoffStatusLabel;
        this.signoffNoteLabel = signoffNoteLabel;
        this.authorLabel = authorLabel;
        this.authorRoleLabel = authorRoleLabel;
        this.authorDateLabel = authorDateLabel;
        this.authorNoteLabel = authorNoteLabel;
        this.approverLabel = approverLabel;
        this.approverDateLabel = approverDateLabel;
        this.approverNoteLabel = approverNoteLabel;
        this.dueLabel = dueLabel;
        this.dueDateLabel = dueDateLabel;
        this.priorityLabel = priorityLabel;
        this.priorityNoteLabel = priorityNoteLabel;
        this.categoryLabel = categoryLabel;
        this.categoryInput = categoryInput;
        this.categoryDetailLabel = categoryDetailLabel;
        this.tagLabel = tagLabel;
        this.tagDateLabel = tagDateLabel;
        this.tagStatusLabel = tagStatusLabel;
        this.tagNoteLabel = tagNoteLabel;
        this.tagInput = tagInput;
        // Last assignment; the constructor has no further logic, so adding a view means adding a
        // field, a parameter and an assignment, and updating every caller's argument list.
        this.tagSummaryLabel = tagSummaryLabel;
    }
}
