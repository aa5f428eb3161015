/*
 * Creates a new PatientSearchDataSource over the same search array each time the paging library
 * asks for one.
 */
package com.beltalia.emismobile.appointments.datasource

import androidx.paging.DataSource
import com.beltalia.emismobile.entities.PatientSearchAddedDetails

class PatientSearchDataSourceFactory(private var searchValues: Array<String>?) : DataSource.Factory<Int, PatientSearchAddedDetails>()
{
    override fun create(): DataSource<Int, PatientSearchAddedDetails>
    {
        return PatientSearchDataSource(searchValues)
    }
}
