/*
 * Launches CareRecordActivity from the application context. The input's slot and texts are packed
 * into a bundle that travels under "carerecord_bundle". A null input still launches the activity,
 * with null values in the bundle. The result carries "Success" in errorMessage and no value. This
 * holds even when the context is null and nothing starts.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class StartCareRecordActivityCommand : ICommand<ActivityExtras?, String?> {
	override fun Execute (commandContext: CommandContext<ActivityExtras?>?): CommandResult {
		val result: CommandResult = CommandResult()
		val input: ActivityExtras? = commandContext?.input
		val application: EMISMobileApplication? =
			EMISMobileApplication.getInstance()
		val context: Context? = application?.appContext
		val bundle: Bundle = Bundle()
		bundle.putParcelable("slot", input?.slot)
		bundle.putString("gpName", input?.title)
		bundle.putString("launcherScreen", input?.subtitle)
		bundle.putString("offlinePage", input?.tag)
		val slotVisited = isSlotVisited(input)
		if (slotVisited) {
			// The "slotVisited" key is written only when it is true, so the receiving side must
			// read its absence as false.
			bundle.putBoolean("slotVisited", slotVisited)
		}
		val intent = Intent(context, CareRecordActivity::class.java)
		intent.putExtra("carerecord_bundle", bundle)
		// On Android, starting an activity from an application context rather than an activity
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		BaseDrawerActivity.timerRunning = true
		context?.startActivity(intent)
		result.errorMessage = "Success"
		return result
	}

	/**
	 * Returns true only when input is non-null and enabled is true; a null input or a null flag
	 * gives false.
	 */
	private fun isSlotVisited (input: ActivityExtras?): Boolean {
		var isVisited = false
		if (input?.enabled == true) {
			isVisited = true
		}
		return isVisited
	}
}
