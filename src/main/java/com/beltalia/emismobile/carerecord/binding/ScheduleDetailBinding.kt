package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that ScheduleDetailDialog looks up and hands in, each set once.
 */
class ScheduleDetailBinding(
    val root: LinearLayout,
    val scheduleDetailDependency: EmisTextView,
    val scheduleDetailTitle: EmisTextView,
    val scheduleDetailDialogClose: EmisTextView,
    val scheduleDetailDialogCloseTitle: EmisTextView,
    val scheduleDetailContent: LinearLayout,
    val scheduleDetailLastAppointment: EmisTextView,
    val scheduleDetailEpisode: EmisTextView,
    val scheduleDetailEpisodeRow: LinearLayout,
    val scheduleDetailLocation: EmisTextView,
    val scheduleDetailNextOccurrence: EmisTextView,
    val scheduleDetailNotes: EmisTextView,
    val scheduleDetailEndDate: EmisTextView,
    val scheduleDetailTravelTime: EmisTextView,
    val scheduleDetailVisitDuration: EmisTextView,
    val scheduleDetailReason: EmisTextView,
    val scheduleDetailRoot: LinearLayout,
    val scheduleDetailScheduleType: EmisTextView,
    val scheduleDetailService: EmisTextView,
    val scheduleDetailSlotType: EmisTextView,
    val scheduleDetailStartDate: EmisTextView,
    val scheduleDetailTimeBand: EmisTextView
)
