/*
 * Fetches patient warnings from CareRecordCache for the input parameters and returns them as the
 * result value. A null context or input, or a null list from the cache, leaves the result without
 * a value.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetPatientWarningDetails : ICommand<WarningInputParam?, List<Warning?>?> {
	override fun Execute (commandContext: CommandContext<WarningInputParam?>?): CommandResult {
		val result: CommandResult = CommandResult()
		if (commandContext != null) {
			val param: WarningInputParam? = commandContext.input
			var warnings: List<Warning?>? = null
			// The flag is evaluated, but the lookup below always passes false
			val enabled: Boolean? =
				if (param?.enabled != null && param.enabled!!) param.enabled else false
			if (param != null) {
				if (enabled != null) {
					warnings = CareRecordCache.getWarnings(param, false)
				}
				if (warnings != null) {
					result.setValue(warnings)
				}
			}
		}
		return result
	}
}
