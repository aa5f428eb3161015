/*
 * Gathers the views of one care-record screen into public final fields, so callers can reach each
 * list, panel, label and icon directly. bind resolves most views under a given root by id and
 * passes them positionally to the constructor. The constructor stores them and then looks up six
 * more views itself through rootLayout. Each generic findViewById result is cast to the declared
 * parameter or field type, so a view of the wrong class raises ClassCastException. An id not found
 * under the root yields null, which is stored without any check. Several fields are filled from
 * ids whose names differ from the field names, so the id list in bind, not the field name, shows
 * which view a field holds.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.beltalia.emismobile.carerecord.R;

import com.beltalia.emismobile.framework.components.StickyScrollView;
import com.beltalia.emismobile.framework.components.SwipeLayout;
import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisRecyclerView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Most fields come from constructor parameters. Six of them, taskPanel, schedulePanel,
 * deleteCarePlanPanel, endCarePlanList, contentList and organisationLabel, are always looked up by
 * the constructor itself.
 */
public final class CareRecordScreenBinding {
    /**
     * Must be non-null when the constructor runs, because the constructor calls findViewById on it
     * to fill the six self-resolved fields.
     */
    public final CoordinatorLayout rootLayout;
    public final LinearLayout headerPanel;
    public final EmisRecyclerView historyList;
    /**
     * bind fills this from the view with id allergies_title, so that view has to be a
     * RelativeLayout for the cast to succeed.
     */
    public final RelativeLayout summaryContainer;
    /**
     * bind fills this from the view with id consultations_title, which has to be a RelativeLayout.
     */
    public final RelativeLayout detailContainer;
    public final EmisTextView titleLabel;
    public final EmisTextView subtitleLabel;
    public final EmisTextView dateLabel;
    public final EmisTextView statusLabel;
    public final EmisTextView typeLabel;
    public final EmisRecyclerView itemList;
    public final EmisTextView countLabel;
    /**
     * bind fills filterContainer, sortContainer and searchContainer from the ids
     * medications_title, diary_title and health_status_title respectively. Each of those views has
     * to be a RelativeLayout.
     */
    public final RelativeLayout filterContainer;
    public final RelativeLayout sortContainer;
    public final RelativeLayout searchContainer;
    public final RelativeLayout toolbarContainer;
    public final LinearLayout bodyPanel;
    /**
     * bind fills this from the view with id view_all, which has to be a LinearLayout.
     */
    public final LinearLayout footerPanel;
    public final EmisRecyclerView noteList;
    public final LinearLayout noteHeaderPanel;
    public final EmisTextView noteTitleLabel;
    public final EmisTextView noteDateLabel;
    public final EmisTextView noteAuthorLabel;
    public final LinearLayout noteRowPanel;
    public final EmisRecyclerView attachmentList;
    public final LinearLayout attachmentPanel;
    public final EmisRecyclerView problemList;
    public final LinearLayout problemPanel;
    public final LinearLayout problemHeaderPanel;
    public final EmisRecyclerView medicationList;
    public final EmisRecyclerView allergyList;
    /**
     * StickyScrollView from framework.components; bind looks it up by the id contentScrollView and
     * nothing here configures it.
     */
    public final StickyScrollView contentScrollView;
    public final RelativeLayout contentContainer;
    public final LinearLayout contentPanel;
    public final EmisTextView contentLabel;
    public final EmisRecyclerView eventList;
    /**
     * bind fills this from the view with id schedules_title, which has to be a RelativeLayout.
     */
    public final RelativeLayout eventContainer;
    public final LinearLayout eventPanel;
    public final EmisRecyclerView observationList;
    public final LinearLayout observationPanel;
    public final LinearLayout observationHeaderPanel;
    /**
     * The profile image and its three labels are looked up by ids matching their field names. A
     * layout without one of them leaves that field null rather than failing.
     */
    public final EmisImageView profileImage;
    public final EmisTextView profileNameLabel;
    public final EmisTextView profileDobLabel;
    public final EmisTextView profileNhsLabel;
    public final EmisImageView alertIcon;
    public final EmisImageView warningIcon;
    public final EmisImageView infoIcon;
    /**
     * bind fills this from the view with id last_consultation, which has to be a LinearLayout.
     */
    public final LinearLayout alertPanel;
    public final EmisImageView statusIcon;
    public final EmisTextView alertLabel;
    public final EmisTextView alertDetailLabel;
    public final EmisTextView reviewLabel;
    public final EmisTextView reviewDateLabel;
    public final EmisTextView reviewStatusLabel;
    public final EmisTextView signoffLabel;
    public final EmisTextView signoffDateLabel;
    public final EmisTextView authorLabel;
    public final EmisTextView dueLabel;
    public final EmisTextView priorityLabel;
    public final EmisRecyclerView taskList;
    public final EmisRecyclerView referralList;
    public final LinearLayout referralPanel;
    /**
     * bind fills this from the view with id patient_consent, which has to be an EmisTextView of
     * the framework.view package.
     */
    public final EmisTextView referralLabel;
    public final LinearLayout letterPanel;
    public final EmisRecyclerView letterList;
    public final LinearLayout linkPanel;
    public final LinearLayout linkHeaderPanel;
    public final LinearLayout linkRowPanel;
    public final EmisRecyclerView linkList;
    public final EmisRecyclerView contactList;
    public final LinearLayout contactPanel;
    public final EmisRecyclerView appointmentList;
    public final LinearLayout appointmentPanel;
    public final EmisRecyclerView diaryList;
    public final EmisRecyclerView recallList;
    public final LinearLayout recallPanel;
    public final EmisRecyclerView immunisationList;
    public final LinearLayout immunisationPanel;
    public final EmisRecyclerView labList;
    public final LinearLayout labPanel;
    public final LinearLayout labHeaderPanel;
    public final EmisRecyclerView resultList;
    public final EmisRecyclerView reportList;
    public final LinearLayout reportPanel;
    public final LinearLayout reportHeaderPanel;
    public final EmisRecyclerView documentList;
    public final LinearLayout documentPanel;
    public final EmisRecyclerView scanList;
    public final LinearLayout scanPanel;
    public final EmisRecyclerView imageList;
    public final LinearLayout imagePanel;
    public final EmisTextView imageLabel;
    public final LinearLayout imageRowPanel;
    public final EmisImageView thumbnailImage;
    public final EmisTextView thumbnailLabel;
    public final EmisTextView thumbnailDateLabel;
    public final LinearLayout thumbnailPanel;
    public final EmisImageView playIcon;
    public final LinearLayout videoPanel;
    /**
     * bind fills videoLabel from id pending_delete and videoIcon from id pending_error. Those
     * views therefore have to be an EmisTextView and an EmisImageView respectively.
     */
    public final EmisTextView videoLabel;
    public final EmisImageView videoIcon;
    /**
     * SwipeLayout from framework.components. It and the two labels after it are the final
     * constructor arguments and are bound by ids matching their names.
     */
    public final SwipeLayout swipeLayout;
    public final EmisTextView swipeLabel;
    public final EmisTextView swipeActionLabel;
    /**
     * Not a constructor parameter. It is set at the end of the constructor by
     * rootLayout.findViewById(R.id.taskPanel), so every caller of the constructor, not only bind,
     * gets this lookup. It is null when no such id exists under rootLayout.
     */
    public final LinearLayout taskPanel;
    public final LinearLayout schedulePanel;
    public final LinearLayout deleteCarePlanPanel;
    /**
     * Same lookup pattern as taskPanel. Because the target type is EmisRecyclerView, a view with
     * this id of any other class makes the constructor throw ClassCastException.
     */
    public final EmisRecyclerView endCarePlanList;
    public final EmisRecyclerView contentList;
    public final EmisTextView organisationLabel;

    /**
     * Parameters are positional, and long runs share a type (EmisRecyclerView, LinearLayout,
     * EmisTextView), so a reordered argument still compiles and binds the wrong view. Any change
     * to this parameter list must be mirrored in the argument order in bind, which is the only
     * caller shown.
     */
    public CareRecordScreenBinding(CoordinatorLayout rootLayout, LinearLayout headerPanel,
            EmisRecyclerView historyList, RelativeLayout summaryContainer,
            RelativeLayout detailContainer, EmisTextView titleLabel, EmisTextView subtitleLabel,
            EmisTextView dateLabel, EmisTextView statusLabel, EmisTextView typeLabel,
            EmisRecyclerView itemList, EmisTextView countLabel, RelativeLayout filterContainer,
            RelativeLayout sortContainer, RelativeLayout searchContainer,
            RelativeLayout toolbarContainer, LinearLayout bodyPanel, LinearLayout footerPanel,
            EmisRecyclerView noteList, LinearLayout noteHeaderPanel, EmisTextView noteTitleLabel,
            EmisTextView noteDateLabel, EmisTextView noteAuthorLabel, LinearLayout noteRowPanel,
            EmisRecyclerView attachmentList, LinearLayout attachmentPanel,
            EmisRecyclerView problemList, LinearLayout problemPanel,
            LinearLayout problemHeaderPanel, EmisRecyclerView medicationList,
            EmisRecyclerView allergyList, StickyScrollView contentScrollView,
            RelativeLayout contentContainer, LinearLayout contentPanel, EmisTextView contentLabel,
            EmisRecyclerView eventList, RelativeLayout eventContainer, LinearLayout eventPanel,
            EmisRecyclerView observationList, LinearLayout observationPanel,
            LinearLayout observationHeaderPanel, EmisImageView profileImage,
            EmisTextView profileNameLabel, EmisTextView profileDobLabel,
            EmisTextView profileNhsLabel, EmisImageView alertIcon, EmisImageView warningIcon,
            EmisImageView infoIcon, LinearLayout alertPanel, EmisImageView statusIcon,
            EmisTextView alertLabel, EmisTextView alertDetailLabel, EmisTextView reviewLabel,
            EmisTextView reviewDateLabel, EmisTextView reviewStatusLabel, EmisTextView signoffLabel,
            EmisTextView signoffDateLabel, EmisTextView authorLabel, EmisTextView dueLabel,
            EmisTextView priorityLabel, EmisRecyclerView taskList, EmisRecyclerView referralList,
            LinearLayout referralPanel, EmisTextView referralLabel, LinearLayout letterPanel,
            EmisRecyclerView letterList, LinearLayout linkPanel, LinearLayout linkHeaderPanel,
            LinearLayout linkRowPanel, EmisRecyclerView linkList, EmisRecyclerView contactList,
            LinearLayout contactPanel, EmisRecyclerView appointmentList,
            LinearLayout appointmentPanel, EmisRecyclerView diaryList,
            EmisRecyclerView recallList, LinearLayout recallPanel,
            EmisRecyclerView immunisationList, LinearLayout immunisationPanel,
            EmisRecyclerView labList, LinearLayout labPanel, LinearLayout labHeaderPanel,
            EmisRecyclerView resultList, EmisRecyclerView reportList, LinearLayout reportPanel,
            LinearLayout reportHeaderPanel, EmisRecyclerView documentList,
            LinearLayout documentPanel, EmisRecyclerView scanList, LinearLayout scanPanel,
            EmisRecyclerView imageList, LinearLayout imagePanel, EmisTextView imageLabel,
            LinearLayout imageRowPanel, EmisImageView thumbnailImage, EmisTextView thumbnailLabel,
            EmisTextView thumbnailDateLabel, LinearLayout thumbnailPanel,
            EmisImageView playIcon, LinearLayout videoPanel, EmisTextView videoLabel,
            EmisImageView videoIcon, SwipeLayout swipeLayout, EmisTextView swipeLabel,
            EmisTextView swipeActionLabel) {
        // The parameter fields are assigned first and the six lookups below run afterwards. A null
        // rootLayout therefore makes the first lookup throw NullPointerException, and no binding
        // is returned.
        this.rootLayout = rootLayout;
        this.headerPanel = headerPanel;
        this.historyList = historyList;
        this.summaryContainer = summaryContainer;
        this.detailContainer = detailContainer;
        this.titleLabel = titleLabel;
        this.subtitleLabel = subtitleLabel;
        this.dateLabel = dateLabel;
        this.statusLabel = statusLabel;
        this.typeLabel = typeLabel;
        this.itemList = itemList;
        this.countLabel = countLabel;
        this.filterContainer = filterContainer;
        this.sortContainer = sortContainer;
        this.searchContainer = searchContainer;
        this.toolbarContainer = toolbarContainer;
        this.bodyPanel = bodyPanel;
        this.footerPanel = footerPanel;
        this.noteList = noteList;
        this.noteHeaderPanel = noteHeaderPanel;
        this.noteTitleLabel = noteTitleLabel;
        this.noteDateLabel = noteDateLabel;
        this.noteAuthorLabel = noteAuthorLabel;
        this.noteRowPanel = noteRowPanel;
        this.attachmentList = attachmentList;
        this.attachmentPanel = attachmentPanel;
        this.problemList = problemList;
        this.problemPanel = problemPanel;
        this.problemHeaderPanel = problemHeaderPanel;
        this.medicationList = medicationList;
        this.allergyList = allergyList;
        this.contentScrollView = contentScrollView;
        this.contentContainer = contentContainer;
        this.contentPanel = contentPanel;
        this.contentLabel = contentLabel;
        this.eventList = eventList;
        this.eventContainer = eventContainer;
        this.eventPanel = eventPanel;
        this.observationList = observationList;
        this.observationPanel = observationPanel;
        this.observationHeaderPanel = observationHeaderPanel;
        this.profileImage = profileImage;
        this.profileNameLabel = profileNameLabel;
        this.profileDobLabel = profileDobLabel;
        this.profileNhsLabel = profileNhsLabel;
        this.alertIcon = alertIcon;
        this.warningIcon = warningIcon;
        this.infoIcon = infoIcon;
        this.alertPanel = alertPanel;
        this.statusIcon = statusIcon;
        this.alertLabel = alertLabel;
        this.alertDetailLabel = alertDetailLabel;
        this.reviewLabel = reviewLabel;
        this.reviewDateLabel = reviewDateLabel;
        this.reviewStatusLabel = reviewStatusLabel;
        this.signoffLabel = signoffLabel;
        this.signoffDateLabel = signoffDateLabel;
        this.authorLabel = authorLabel;
        this.dueLabel = dueLabel;
        this.priorityLabel = priorityLabel;
        this.taskList = taskList;
        this.referralList = referralList;
        this.referralPanel = referralPanel;
        this.referralLabel = referralLabel;
        this.letterPanel = letterPanel;
        this.letterList = letterList;
        this.linkPanel = linkPanel;
        this.linkHeaderPanel = linkHeaderPanel;
        this.linkRowPanel = linkRowPanel;
        this.linkList = linkList;
        this.contactList = contactList;
        this.contactPanel = contactPanel;
        this.appointmentList = appointmentList;
        this.appointmentPanel = appointmentPanel;
        this.diaryList = diaryList;
        this.recallList = recallList;
        this.recallPanel = recallPanel;
        this.immunisationList = immunisationList;
        this.immunisationPanel = immunisationPanel;
        this.labList = labList;
        this.labPanel = labPanel;
        this.labHeaderPanel = labHeaderPanel;
        this.resultList = resultList;
        this.reportList = reportList;
        this.reportPanel = reportPanel;
        this.reportHeaderPanel = reportHeaderPanel;
        this.documentList = documentList;
        this.documentPanel = documentPanel;
        this.scanList = scanList;
        this.scanPanel = scanPanel;
        this.imageList = imageList;
        this.imagePanel = imagePanel;
        this.imageLabel = imageLabel;
        this.imageRowPanel = imageRowPanel;
        this.thumbnailImage = thumbnailImage;
        this.thumbnailLabel = thumbnailLabel;
        this.thumbnailDateLabel = thumbnailDateLabel;
        this.thumbnailPanel = thumbnailPanel;
        this.playIcon = playIcon;
        this.videoPanel = videoPanel;
        this.videoLabel = videoLabel;
        this.videoIcon = videoIcon;
        this.swipeLayout = swipeLayout;
        this.swipeLabel = swipeLabel;
        this.swipeActionLabel = swipeActionLabel;
        // findViewById checks rootLayout itself and then its descendants and returns the first
        // match. If an id is duplicated, the field gets whichever view the search reaches first.
        this.taskPanel = rootLayout.findViewById(R.id.taskPanel);
        this.schedulePanel = rootLayout.findViewById(R.id.schedulePanel);
        this.deleteCarePlanPanel = rootLayout.findViewById(R.id.deleteCarePlanPanel);
        this.endCarePlanList = rootLayout.findViewById(R.id.endCarePlanList);
        this.contentList = rootLayout.findViewById(R.id.contentList);
        this.organisationLabel = rootLayout.findViewById(R.id.organisationLabel);
    }

    /** Finds the views of R.layout.fragment_summary under root. */
    public static CareRecordScreenBinding bind(View root) {
        // Java evaluates arguments left to right, so the cast of root runs before any lookup, and
        // a root that is not a CoordinatorLayout fails with ClassCastException at once. Each
        // remaining argument is one findViewById call whose id must line up with the constructor
        // parameter in the same position. For example, the fourth argument, id allergies_title,
        // becomes summaryContainer, and the eighteenth, id view_all, becomes footerPanel. None of
        // the lookups is checked for null.
        return new CareRecordScreenBinding((CoordinatorLayout) root,
                root.findViewById(R.id.headerPanel),
                root.findViewById(R.id.historyList),
                root.findViewById(R.id.allergies_title),
                root.findViewById(R.id.consultations_title),
                root.findViewById(R.id.titleLabel),
                root.findViewById(R.id.subtitleLabel),
                root.findViewById(R.id.dateLabel),
                root.findViewById(R.id.statusLabel),
                root.findViewById(R.id.typeLabel),
                root.findViewById(R.id.itemList),
                root.findViewById(R.id.countLabel),
                root.findViewById(R.id.medications_title),
                root.findViewById(R.id.diary_title),
                root.findViewById(R.id.health_status_title),
                root.findViewById(R.id.toolbarContainer),
                root.findViewById(R.id.bodyPanel),
                root.findViewById(R.id.view_all),
                root.findViewById(R.id.noteList),
                root.findViewById(R.id.noteHeaderPanel),
                root.findViewById(R.id.noteTitleLabel),
                root.findViewById(R.id.noteDateLabel),
                root.findViewById(R.id.noteAuthorLabel),
                root.findViewById(R.id.noteRowPanel),
                root.findViewById(R.id.attachmentList),
                root.findViewById(R.id.attachmentPanel),
                root.findViewById(R.id.problemList),
                root.findViewById(R.id.problemPanel),
                root.findViewById(R.id.problemHeaderPanel),
                root.findViewById(R.id.medicationList),
                root.findViewById(R.id.allergyList),
                root.findViewById(R.id.contentScrollView),
                root.findViewById(R.id.contentContainer),
                root.findViewById(R.id.contentPanel),
                root.findViewById(R.id.contentLabel),
                root.findViewById(R.id.eventList),
                root.findViewById(R.id.schedules_title),
                root.findViewById(R.id.eventPanel),
                root.findViewById(R.id.observationList),
                root.findViewById(R.id.observationPanel),
                root.findViewById(R.id.observationHeaderPanel),
                root.findViewById(R.id.profileImage),
                root.findViewById(R.id.profileNameLabel),
                root.findViewById(R.id.profileDobLabel),
                root.findViewById(R.id.profileNhsLabel),
                root.findViewById(R.id.alertIcon),
                root.findViewById(R.id.warningIcon),
                root.findViewById(R.id.infoIcon),
                root.findViewById(R.id.last_consultation),
                root.findViewById(R.id.statusIcon),
                root.findViewById(R.id.alertLabel),
                root.findViewById(R.id.alertDetailLabel),
                root.findViewById(R.id.reviewLabel),
                root.findViewById(R.id.reviewDateLabel),
                root.findViewById(R.id.reviewStatusLabel),
                root.findViewById(R.id.signoffLabel),
                root.findViewById(R.id.signoffDateLabel),
                root.findViewById(R.id.authorLabel),
                root.findViewById(R.id.dueLabel),
                root.findViewById(R.id.priorityLabel),
                root.findViewById(R.id.taskList),
                root.findViewById(R.id.referralList),
                root.findViewById(R.id.referralPanel),
                root.findViewById(R.id.patient_consent),
                root.findViewById(R.id.letterPanel),
                root.findViewById(R.id.letterList),
                root.findViewById(R.id.linkPanel),
                root.findViewById(R.id.linkHeaderPanel),
                root.findViewById(R.id.linkRowPanel),
                root.findViewById(R.id.linkList),
                root.findViewById(R.id.contactList),
                root.findViewById(R.id.contactPanel),
                root.findViewById(R.id.appointmentList),
                root.findViewById(R.id.appointmentPanel),
                root.findViewById(R.id.diaryList),
                root.findViewById(R.id.recallList),
                root.findViewById(R.id.recallPanel),
                root.findViewById(R.id.immunisationList),
                root.findViewById(R.id.immunisationPanel),
                root.findViewById(R.id.labList),
                root.findViewById(R.id.labPanel),
                root.findViewById(R.id.labHeaderPanel),
                root.findViewById(R.id.resultList),
                root.findViewById(R.id.reportList),
                root.findViewById(R.id.reportPanel),
                root.findViewById(R.id.reportHeaderPanel),
                root.findViewById(R.id.documentList),
                root.findViewById(R.id.documentPanel),
                root.findViewById(R.id.scanList),
                root.findViewById(R.id.scanPanel),
                root.findViewById(R.id.imageList),
                root.findViewById(R.id.imagePanel),
                root.findViewById(R.id.imageLabel),
                root.findViewById(R.id.imageRowPanel),
                root.findViewById(R.id.thumbnailImage),
                root.findViewById(R.id.thumbnailLabel),
                root.findViewById(R.id.thumbnailDateLabel),
                root.findViewById(R.id.thumbnailPanel),
                root.findViewById(R.id.playIcon),
                root.findViewById(R.id.videoPanel),
                root.findViewById(R.id.pending_delete),
                root.findViewById(R.id.pending_error),
                root.findViewById(R.id.swipeLayout),
                root.findViewById(R.id.swipeLabel),
                root.findViewById(R.id.swipeActionLabel));
    }
}
