/*
 * Keeps the state of a care plan editing flow in a SavedStateHandle, with each selection, flag and
 * draft value stored under its own string key. Lookup lists such as services, teams, problems,
 * documents and codes come from a CareRecordStore built lazily by GsonProvider. The working copy
 * of the plan lives under "LocalEditCarePlan". Goal and action edits find their goal by server id
 * (the "editCarePlanGoal" key) or by blank goal id (the "addCarePlanGoal" key), change the plan's
 * lists in place and then write the plan back. Those keys and the working plan must be set first;
 * otherwise the edit methods do nothing or return null.
 */
package com.beltalia.emismobile.carerecord.careplan.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanOutcome
import com.beltalia.emismobile.entities.CarePlanReason
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.CarePlanTargets
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientProfessionalContact
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ResponsiblePersonTeam
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.careplan.EditGoalChildUIModel
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.config.CarePlanDisplayedField
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar

class EditCarePlanViewModel internal constructor(val state: SavedStateHandle) : ViewModel() {

    companion object {
        /**
         * Returns a new mutable copy of the cached list, so callers can add or remove plans
         * without changing the cache's own list. Returns null when the cache holds nothing for
         * this patient and plan kind.
         */
        fun getCarePlans(requestedPatComposGuid: Int, requestedIsPracticeCarePlans: Boolean): MutableList<CarePlanBase>? {
            return CareRecordCache.getCarePlans(requestedPatComposGuid, requestedIsPracticeCarePlans)?.toMutableList()
        }

    }

    /**
     * Built through GsonProvider on first access, so a screen that never reads lookup data never
     * creates the store.
     */
    val store: CareRecordStore by lazy { GsonProvider.create() }

    /**
     * Null entries are dropped, and a null result from the store becomes an empty list, so callers
     * never receive null.
     */
    fun getServices(): List<Service> {
        return store.getActiveServices()?.filterNotNull() ?: emptyList()
    }

    fun getOrganisations(): List<Organisations> {
        return store.getOrganisations() ?: emptyList()
    }

    /**
     * Always returns a new ArrayList, never null, even when the store returns null.
     */
    fun getTeams(): ArrayList<Teams> {
        return ArrayList(store.getTeams()?.filterNotNull() ?: emptyList())
    }

    fun getProblems(patComposGuid: Int): ArrayList<ProblemsEntry> {
        return ArrayList(store.getProblems(patComposGuid)?.filterNotNull() ?: emptyList())
    }

    fun getDocuments(patientComposGuid: Int): ArrayList<DocumentDetail> {
        return ArrayList(store.getPatientDocuments(patientComposGuid)?.filterNotNull() ?: emptyList())
    }

    /**
     * This class only reads this key and the ones below up to getSelectedDateCreated. Each getter
     * returns null while nothing is stored.
     */
    fun getSelectedResponsibleService() = state.get<Service>("selectedResponsibleService")

    fun getSelectedLinkedCareEpisode() = state.get<CareEpisodeWrapper>("selectedLinkedCareEpisode")
    fun setSelectedLinkedCareEpisode(careEpisodeWrapper: CareEpisodeWrapper) {
        state.set("selectedLinkedCareEpisode", careEpisodeWrapper)
    }

    fun getSelectedNamedClinician() = state.get<OrganisationPerson>("selectedNamedClinician")

    fun getSelectedResponsiblePersonTeam() = state.get<ResponsiblePersonTeam>("selectedResponsiblePersonTeam")

    fun getSelectedDateCreated() = state.get<String>("selectedDateCreated")

    fun setSelectedLinkedProblems(linkedProblems: List<ProblemsEntry>) {
        state.set("selectedLinkedProblems", linkedProblems)
    }

    fun getSelectedLinkedProblems(): List<ProblemsEntry>? {
        return state.get("selectedLinkedProblems")
    }

    fun setSelectedContributingServices(linkedDocuments: List<Service>) {
        state.set("selectedContributingServices", linkedDocuments)
    }

    fun getSelectedContributingServices(): List<Service>? {
        return state.get("selectedContributingServices")
    }

    /**
     * The key is singular while the method names are plural. The getter and setter must keep using
     * the same string.
     */
    fun setSelectedPatientProfessionalContacts(patientProfessionalContacts: List<PatientProfessionalContact>) {
        state.set("selectedPatientProfessionalContact", patientProfessionalContacts)
    }

    fun getSelectedPatientProfessionalContacts(): List<PatientProfessionalContact>? {
        return state.get("selectedPatientProfessionalContact")
    }

    fun setSelectedDateCreatedCalendar(calendar: Calendar?) {
        state.set("selectedDateCreatedCalendar", calendar)
    }

    fun getSelectedDateCreatedCalendar(): Calendar? {
        return state.get("selectedDateCreatedCalendar")
    }

    fun getSelectedReviewDate(): String? {
        return state.get<String>("selectedReviewDate")
    }

    fun setSelectedReviewDate(date: String) {
        state.set("selectedReviewDate", date)
    }

    fun setSelectedReviewDateCalendar(calendar: Calendar?) {
        state.set("selectedReviewDateCalendar", calendar)
    }

    fun getSelectedReviewDateCalendar(): Calendar? {
        return state.get("selectedReviewDateCalendar")
    }

    /**
     * Stays null until markCarePlanDetailEdited runs, so callers compare it with true, as
     * hasUnsavedChanges does.
     */
    fun getCarePlanDetailEdited() = state.get<Boolean>("carePlanDetailEdited")

    fun markCarePlanDetailEdited() {
        state.set("carePlanDetailEdited", true)
    }

    fun getGoalItemsEdited() = state.get<Boolean>("goalItemsEdited")

    /**
     * Passing null clears the flag, because hasUnsavedChanges treats null the same as false.
     */
    fun setGoalItemsEdited(goalItemsEdited: Boolean?) {
        return state.set("goalItemsEdited", goalItemsEdited)
    }

    /**
     * Defaults to false when the key was never written.
     */
    fun isOriginalGoalItemsModifiedAndSaved(): Boolean {
        return state.get<Boolean>("editCarePlanOriginalGoalItemsModifiedAndSaved") ?: false
    }

    fun markOriginalGoalItemsModifiedAndSaved() {
        return state.set("editCarePlanOriginalGoalItemsModifiedAndSaved", true)
    }

    /** Name, description and definition of the goal the goal editor opens with. */
    fun setGoalName(name: String?) {
        state.set("goalName", name)
    }

    fun getGoalName(): String? = state.get<String>("goalName")

    fun setGoalDescription(description: String?) {
        state.set("goalDescription", description)
    }

    fun getGoalDescription(): String? = state.get<String>("goalDescription")

    fun setSelectedGoal(goal: CarePlanGoals?) {
        state.set("selectedGoal", goal)
    }

    fun getSelectedGoal(): CarePlanGoals? = state.get<CarePlanGoals>("selectedGoal")

    fun getEditCarePlanGoalModel(): CarePlanGoals? = state.get<CarePlanGoals>("editCarePlanGoalModel")

    fun getEditCarePlanChildModel(): EditGoalChildUIModel? = state.get<EditGoalChildUIModel>("editCarePlanChildModel")

    /** True once the details page or a goal item has been edited. */
    fun hasUnsavedChanges(): Boolean {
        return getCarePlanDetailEdited() == true || getGoalItemsEdited() == true
    }

    fun getPendingLocalCarePlan(): LocalCarePlan? {
        return state.get("pendingLocalCarePlan")
    }

    /**
     * Returns "" instead of null when unset. The value is compared with goal ids in replaceGoal.
     */
    fun getEditCarePlanGoal(): String {
        return state.get<String>("editCarePlanGoal") ?: ""
    }

    /**
     * The stored value is matched against CarePlanGoals.id in getEditCarePlanAction and
     * replaceGoal.
     */
    fun setEditCarePlanGoal(editCarePlanTargetActionIndices: String?) {
        state.set("editCarePlanGoal", editCarePlanTargetActionIndices)
    }

    fun getAddCarePlanGoal(): String {
        return state.get<String>("addCarePlanGoal") ?: ""
    }

    fun setAddCarePlanGoal(addCarePlanGoal: String?) {
        state.set("addCarePlanGoal", addCarePlanGoal)
    }

    fun setEditCarePlanChildModel(editCarePlanChildModel: EditGoalChildUIModel?) {
        return state.set("editCarePlanChildModel", editCarePlanChildModel)
    }

    fun setEditCarePlanGoalModel(carePlanGoalModel: CarePlanGoals?) {
        state.set("editCarePlanGoalModel", carePlanGoalModel)
    }

    fun setLoadedValueEntry(valueEntry: ValueEntry?) {
        return state.set("LoadedValueEntry", valueEntry)
    }

    fun getLoadedValueEntry(): ValueEntry? {
        return state.get("LoadedValueEntry")
    }

    fun setEditCarePlanActionPosition(localCarePlanActionId: String?) {
        state.set("editCarePlanActionPosition", localCarePlanActionId);
    }

    fun getEditCarePlanActionPosition(): String? {
        return state.get("editCarePlanActionPosition");
    }

    fun getEditCarePlanAction(): CarePlanActions? {
        // Reads the raw key instead of calling getEditCarePlanGoal, so that null here means no
        // existing goal is being edited.
        val editCarePlanGoal = state.get<String>("editCarePlanGoal")
        val addCarePlanGoal = this.getAddCarePlanGoal()
        val actionPosition = this.getEditCarePlanActionPosition()

        // Picks the first goal whose server id equals the edited goal key or whose blankGoalId
        // equals the add key. It returns null when there is no working plan or no goals.
        val carePlanGoal: CarePlanGoals? = if (editCarePlanGoal != null || addCarePlanGoal != null)
            getLocalEditCarePlan()?.goals?.filter {
                (editCarePlanGoal != null && it.id == editCarePlanGoal) || (addCarePlanGoal != null && it.blankGoalId == addCarePlanGoal)
            }?.firstOrNull() else null

        if (carePlanGoal != null && actionPosition != null) {
            // The position key holds an id, not a list index. It can match either the action's
            // server id or its localCarePlanActionId, and the first match wins.
            val carePlanAction = carePlanGoal.actions?.filter { it.id == actionPosition || it.localCarePlanActionId == actionPosition }?.firstOrNull()
            if (carePlanAction != null) {
                return carePlanAction
            }
        }

        // Reached when no goal matched, no position is stored, or the goal has no matching action.
        return null
    }

    fun setLocalEditCarePlan(localEditCarePlan: CarePlanBase?) {
        state.set("LocalEditCarePlan", localEditCarePlan)
    }

    fun getLocalEditCarePlan(): CarePlanBase? {
        return state.get<CarePlanBase>("LocalEditCarePlan")
    }

    // Adds a new target to the matching goal if it is not there yet, then replaces the target with the same id or local id.
    fun updateGoalTarget(goalGuid: String, localGoalId: String?, localCarePlanTarget: CarePlanTargets) {

        // The plan read from state is changed in place and stored again at the end. If no plan is
        // stored, null is written back. Example: a goal holds targets [A(id="1"),
        // B(localTargetId="x")]. An incoming target with id "1" replaces A at index 0. A
        // new-labelled target with localTargetId "y" is appended.
        val carePlan: CarePlanBase? = getLocalEditCarePlan()
        // return@loop only ends the current iteration, so any later goal with the same id or blank
        // id is also processed.
        carePlan?.goals?.forEachIndexed loop@{ index, value ->
            if (value.id == goalGuid || (localGoalId != null && value.blankGoalId == localGoalId)) {

                // Only targets whose action is the new label are appended. Any other target can
                // only replace an existing one, so one that matches nothing is not stored.
                if (localCarePlanTarget.action == ResourceConstants.newLabel) {
                    val existingTarget = value.targets?.filter {
                        it.localTargetId == localCarePlanTarget.localTargetId
                    }
                    if (existingTarget.isNullOrEmpty()) {
                        // Creates a list when targets is null or empty, before the new target is
                        // added.
                        if (value.targets.isNullOrEmpty()) {
                            value.targets = ArrayList<CarePlanTargets>()
                        }
                        value.targets?.add(localCarePlanTarget)
                    }
                }
                // Replaces every target with the same server id. The local id is checked only when
                // the server id is empty or differs. set keeps the list size unchanged during the
                // iteration.
                value.targets?.forEachIndexed { targetIndex, target ->
                    if (localCarePlanTarget.id.isNullOrEmpty().not() && target.id == localCarePlanTarget.id) {
                        // goals[index] is the same goal as value, reached through the plan object.
                        carePlan?.goals?.get(index)?.targets?.set(targetIndex, localCarePlanTarget)
                    } else {
                        if (localCarePlanTarget.localTargetId.isNullOrEmpty().not() && target.localTargetId.equals(localCarePlanTarget.localTargetId)) {
                            carePlan?.goals?.get(index)?.targets?.set(targetIndex, localCarePlanTarget)
                        }
                    }
                }
                return@loop
            }
        }
        setLocalEditCarePlan(carePlan)
    }

    /**
     * A null argument leaves the stored plan untouched. Otherwise every goal matching the edit id
     * or the add blank id is replaced, because return@loop only skips the rest of one iteration.
     */
    fun replaceGoal(updatedCarePlanGoal: CarePlanGoals?) {
        if (updatedCarePlanGoal != null) {
            val carePlan = getLocalEditCarePlan()
            carePlan?.goals?.forEachIndexed loop@{ index, value ->
                if (value.id == getEditCarePlanGoal()) {
                    carePlan?.goals?.set(index, updatedCarePlanGoal)
                    return@loop
                } else if (value.blankGoalId == getAddCarePlanGoal()) {
                    carePlan?.goals?.set(index, updatedCarePlanGoal)
                    return@loop
                }
            }
            setLocalEditCarePlan(carePlan)
        }
    }

    /**
     * Appends to the plan's goals only when both the plan and the goal are non-null. The plan is
     * written back in every case.
     */
    fun addGoal(updatedCarePlanGoal: CarePlanGoals?) {
        val carePlan = getLocalEditCarePlan()
        if (carePlan != null) {
            if (updatedCarePlanGoal != null) {
                carePlan?.goals?.add(updatedCarePlanGoal)
            }
        }
        setLocalEditCarePlan(carePlan)
    }

    fun getSelectedCarePlanMenuOption(): String? {
        return state.get("selectedCarePlanMenuOption")
    }

    fun getSelectedCarePlanOutcome(): CarePlanOutcome? {
        return this.state.get("selectedCarePlanOutcomeKey")
    }

    fun getSelectedCarePlanReason(): CarePlanReason? {
        return this.state.get("selectedCarePlanReasonKey")
    }

    fun getCurrentClinician(): OrganisationPerson? {
        // The person is looked up by the session's userInRoleId. Returns null when there is no
        // user, session or id.
        val teamId = UserSessionCache.getUser()?.session?.userInRoleId ?: return null
        return store.getPersonByCode(teamId)
    }

    fun getCurrentUserService(): Service? {
        // The organisation guid of the logged-in user is passed to getServiceByName. Returns null
        // without a user or guid.
        val guid = UserSessionCache.getUser()?.organisationGuid ?: return null
        return store.getServiceByName(guid)
    }

    fun getAddReviewButtonClicked(): Boolean? {
        return this.state.get("addReviewButtonClicked");
    }

    fun setAddReviewButtonClicked(added: Boolean) {
        return this.state.set("addReviewButtonClicked", added);
    }

    fun getCarePlanTitle(): String? {
        return this.state.get("carePlanTitle");
    }

    fun getCarePlanResourceDefinition(masterGuid: String): CarePlanResourceDefinition? {
        return store.getCarePlanResourceDefinition(masterGuid)
    }

    fun getSelectedReviewTime(): String? {
        return this.state.get("selectedReviewTime");
    }

    fun getSelectedReviewTimeCalendar(): Calendar? {
        return this.state.get("selectedReviewTimeCalendar");
    }

    fun setSelectedReviewTimeCalendar(selectedReviewTimeCalendar: Calendar?) {
        return this.state.set("selectedReviewTimeCalendar", selectedReviewTimeCalendar);
    }

    fun getCarePlanReason(): String? {
        return state.get("carePlanReason");
    }

    fun getCarePlanConsentNotes(): String? {
        return state.get("carePlanConsentNotes")
    }

    fun getCarePlanNamedPerson(): String? {
        return state.get("carePlanNamedPerson")
    }

    fun getCarePlanTargetsConfig(): List<CarePlanDisplayedField>? {
        return state.get("carePlanTargetsConfig")
    }

    fun getTargetNumeric(): Boolean? {
        return state.get("targetNumeric")
    }

    fun setTargetNumeric(targetNumeric: Boolean?) {
        state.set("targetNumeric", targetNumeric)
    }

    // Loads the codes once, without duplicates, and keeps them in the saved state.
    fun getCodes(): List<Code>? {
        // The saved state acts as a cache. Once a non-null list is stored, the store is not
        // queried again. A null result from the store is stored as null, so the next call queries
        // the store again.
        var codes = state.get<List<Code>>("codes")
        if (codes == null) {
            val codeList = store.getCodes()
            // Keeps the first entry for each code value. Example: [a(code=X), b(code=X),
            // c(code=Y)] becomes [a, c].
            codes = codeList?.distinctBy { it.code }?.toMutableList()
            state.set("codes", codes)
        }
        return codes
    }

    fun getSelectedCode(): Code? {
        return state.get("selectedCode")
    }

    fun setSelectedDetailLinkedDocuments(linkedDocument: List<DocumentDetail>) {
        state.set("selectedDetailLinkedDocuments", linkedDocument)
    }

    fun getSelectedDetailLinkedDocuments(): List<DocumentDetail>? {
        return state.get("selectedDetailLinkedDocuments")
    }
}
