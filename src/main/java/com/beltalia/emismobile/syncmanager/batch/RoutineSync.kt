/*
 * Parses a routine scheduling payload into RoutineSyncData, clears the stored scheduling rows,
 * saves each reference list the payload carries and finally runs the four stale-entry cleanups.
 * The store is made once per instance, and @Synchronized keeps two syncs on one instance from
 * interleaving their delete and save steps.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.RoutineSyncData
import com.beltalia.emismobile.entities.SessionHolder
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.database.SchedulingDataStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

class RoutineSync {

    private val store: SchedulingDataStore = SyncDataAccessProvider.createSchedulingDataStore()

    @Synchronized
    fun syncRoutine(routineData: String?) {
        if (routineData == null) return

        val syncData: RoutineSyncData = JsonUtils.fromJson(routineData, RoutineSyncDataType().type)
        // Clearing runs after parsing and before every save below, and a null or empty list in the
        // payload adds no rows back.
        store.deleteSchedulingRows()

        syncData.consultationTypes?.let {
            if (it.isNotEmpty()) store.saveConsultationTypes(it)
        }
        syncData.services?.takeIf { it.isNotEmpty() }?.let { store.saveServices(it) }
        syncData.scheduleTemplates?.takeIf { it.isNotEmpty() }?.let { store.saveScheduleTemplates(it) }
        syncData.sessionCategories?.takeIf { it.isNotEmpty() }?.let { store.saveSessionCategories(it) }
        syncData.rttStatuses?.takeIf { it.isNotEmpty() }?.let { store.saveRttStatuses(it) }


        // Each filter's holders get the filter id in name and are saved per filter, with one call
        // even when that list is empty. The filters themselves are saved afterwards. For example,
        // a filter with id X and two holders saves both holders with name X.
        syncData.sessionHolderFilters?.let { list ->
            if (list.isNotEmpty()) {
                list.forEach { filter ->
                    val id = filter?.id
                    val items = mutableListOf<SessionHolder>()
                    filter?.sessionHolders?.let { holders ->
                        for (holder in holders) {
                            holder.name = id
                            items.add(holder)
                        }
                    }
                    store.saveSessionHolders(items)
                }
                store.saveSessionHolderFilters(list)
            }
        }

        // Top-level session holders are saved as given, with name left untouched.
        syncData.sessionHolders?.takeIf { it.isNotEmpty() }?.let { store.saveSessionHolders(it) }
        syncData.templateHeaders?.takeIf { it.isNotEmpty() }?.let { store.saveTemplateHeaders(it) }
        syncData.sessionTypes?.takeIf { it.isNotEmpty() }?.let { store.saveSessionTypes(it) }
        syncData.taskTypes?.takeIf { it.isNotEmpty() }?.let { store.saveTaskTypes(it) }
        syncData.organisationPeople?.takeIf { it.isNotEmpty() }?.let { store.saveOrganisationPeople(it) }

        syncData.appointmentBookingReasons?.let {
            if (it.isNotEmpty()) store.saveBookingReasons(it)
        }

        syncData.locations?.takeIf { it.isNotEmpty() }?.let { store.saveLocations(it) }
        syncData.slotTypes?.takeIf { it.isNotEmpty() }?.let { store.saveSlotTypes(it) }

        syncData.teams?.let {
            if (it.isNotEmpty()) store.saveTeams(it)
        }

        // These lists skip the emptiness check, so an empty list is still passed to the store.
        syncData.warningCategoryIds?.let(store::saveWarningCategoryIds)
        syncData.carePlanOutcomes?.let(store::saveCarePlanOutcomes)
        syncData.carePlanReasons?.let(store::saveCarePlanReasons)
        // Care plan resources are saved only while feature 20 is disabled. Annotation images
        // further down are saved only while annotation image download is enabled.
        if (!UserFeatureFlags.isFeature20Enabled()) {
            syncData.carePlanResources?.let(store::saveCarePlanResources)
        }
        syncData.organisationCarePathways?.let(store::saveOrganisationCarePathways)
        syncData.organisationServiceTypes?.let(store::saveOrganisationServiceTypes)

        syncData.organisationsList?.let {
            store.saveOrganisations(it)
        }

        if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
            syncData.annotationImages?.let(store::saveAnnotationResources)
        }

        // The stale frequent-entry cleanups run last, after every list above has been saved.
        store.deleteStaleFrequentTemplates()
        store.deleteStaleFrequentConsultationTypes()
        store.deleteStaleFrequentTaskTypes()
        store.deleteStaleFrequentOrganisationPeople()
    }

    class RoutineSyncDataType : TypeToken<RoutineSyncData?>()
}
