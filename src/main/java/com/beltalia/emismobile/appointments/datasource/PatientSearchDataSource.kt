/*
 * Pages patient search results from the command framework into the paging library. loadInitial
 * sends the search array to PatientSearchCommand and posts the first page with the total match
 * count and next key 2. loadAfter sends a copy with the page key in element 0 and hands on key +
 * 1. The latest response is kept in patientDetails, and its match count decides whether another
 * page is requested.
 */
package com.beltalia.emismobile.appointments.datasource

import androidx.paging.PageKeyedDataSource
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * Every request reads only element 0 of the vararg array.
 */
class PatientSearchDataSource(vararg searchValue: Array<String>?) : PageKeyedDataSource<Int, PatientSearchAddedDetails>()
{
    private val searchValues: Array<out Array<String>?> = searchValue
    private var patientDetails: PatientDetails? = null

    @Suppress("RedundantCompanionReference")
    companion object
    {
        // The command result is returned directly, so each load waits until the search answers.
        private fun requestPatients(context: CommandContext<Array<String>>): CommandResult
        {
            return CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.PatientSearchCommand", context)
        }
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, PatientSearchAddedDetails>)
    {
        val context = CommandContext<Array<String>>().apply { input = searchValues[0] }
        patientDetails = requestPatients(context).value as PatientDetails?
        patientDetails?.run {
            // Returns without calling the callback when there is no response or no result list;
            // the null previous key means there are no earlier pages.
            callback.onResult(patientResult ?: return, 0, matchPatientCount, null, 2)
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, PatientSearchAddedDetails>)
    {
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, PatientSearchAddedDetails>)
    {
        // If the last response was null, no further page is requested.
        patientDetails?.run {
            // Example: with a pageSize of 20 and a key of 3, another page loads only if there
            // are more than 40 matches.
            if (matchPatientCount > ResourceConstants.pageSize * (params.key - 1))
            {
                // Element 0 carries the page number. It is written into a copy, so the array shared
                // with the factory keeps its value.
                val pageValues = searchValues[0]?.copyOf()
                pageValues?.set(0, params.key.toString())
                val context = CommandContext<Array<String>>().apply { input = pageValues }
                patientDetails = requestPatients(context).value as PatientDetails?
                patientDetails?.run {
                    // patientDetails now holds this page's response, so its count guards the next
                    // call.
                    callback.onResult(patientResult ?: return, params.key + 1)
                }
            }
        }
    }
}
