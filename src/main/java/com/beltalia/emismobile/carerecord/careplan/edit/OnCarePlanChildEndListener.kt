package com.beltalia.emismobile.carerecord.careplan.edit

import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener

/**
 * Told by EndCarePlanDialog when a child item of a plan (an action, goal or target), rather than the
 * whole plan, has been ended.
 */
interface OnCarePlanChildEndListener : CarePlanEndListener
