/*
 * Shows a patient's care plan goals as an active list and an ended list, taken from the
 * CarePlanViewModel owned by the host CareRecordActivity. onAttach captures that activity, and the
 * lifecycle runs it before onCreate and onViewCreated, which both use it. onCreateView stores the
 * binding, and onViewCreated reads the shared state once. It then splits the goals by status, sets
 * header counts and visibility, and attaches a CarePlanAdapter to each non-empty list. The
 * showEndGoalOnly flag from newInstance reduces the screen to the ended list alone.
 */
package com.beltalia.emismobile.carerecord.careplan.detail

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CarePlanGoalsBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanAdapter
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.ResourceConstants

class CarePlanGoalsFragment : Fragment() {
    lateinit var activeGoalsRecyclerView: RecyclerView
    lateinit var endedGoalsRecyclerView: RecyclerView
    lateinit var activeGoalsHeader: TextView
    lateinit var endedGoalsHeader: TextView

    private var patientId: Int? = null
    private lateinit var carePlanSharedViewModel: CarePlanViewModel
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var carePlanActiveGoalAdapter: CarePlanAdapter
    private lateinit var carePlanEndedGoalAdapter: CarePlanAdapter

    private var goals: ArrayList<CarePlanGoals>? = null
    private var activeGoals: ArrayList<CarePlanGoals>? = null
    private var endedGoals: ArrayList<CarePlanGoals>? = null
    private var showEndGoalOnly: Boolean = false
    private lateinit var noCarePlanGoal: TextView
    private lateinit var noEndedCarePlanGoal: TextView
    private lateinit var fragmentCarePlanGoalsBinding: CarePlanGoalsBinding

    companion object Factory {
        /**
         * The flag goes into the arguments bundle so it survives fragment recreation;
         * onViewCreated reads it back by the same key, so the two key strings must stay equal.
         */
        fun newInstance(showEndGoalOnly: Boolean): CarePlanGoalsFragment {
            val fragment = CarePlanGoalsFragment()
            val bundle = Bundle()
            bundle.putBoolean("showEndGoalOnly", showEndGoalOnly)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        with(AnalyticsHelper) {
            this.trackScreen(careRecordActivity, "Care Plan Goals Screen")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The binding is kept in a field because onViewCreated takes all its views from it.
        return CarePlanGoalsBinding.inflate(inflater, container, false).apply { fragmentCarePlanGoalsBinding = this }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activeGoalsRecyclerView = fragmentCarePlanGoalsBinding.carePlanActiveGoalsRecyclerViewList
        endedGoalsRecyclerView = fragmentCarePlanGoalsBinding.carePlanEndedGoalsRecyclerViewList
        activeGoalsHeader = fragmentCarePlanGoalsBinding.carePlanActiveGoalsHeader
        endedGoalsHeader = fragmentCarePlanGoalsBinding.carePlanEndedGoalsHeader
        noCarePlanGoal = fragmentCarePlanGoalsBinding.tvNoCarePlanGoals
        noEndedCarePlanGoal = fragmentCarePlanGoalsBinding.tvNoEndedCarePlanGoals

        // Scoping the provider to the activity returns the same CarePlanViewModel instance its
        // other fragments get, so this screen sees the state they loaded.
        carePlanSharedViewModel = careRecordActivity.run { ViewModelProvider(this)[CarePlanViewModel::class.java] }

        // The state value is read once, not observed, so later changes do not redraw this view; a
        // null state leaves both patientId and goals null.
        patientId = carePlanSharedViewModel.carePlanState.value?.patientId
        goals = carePlanSharedViewModel.carePlanState.value?.carePlanBase?.goals

        arguments?.let {
            showEndGoalOnly = it.getBoolean("showEndGoalOnly")
        }

        // Split the goals into ended and active lists by their status
        if (goals != null) {
            // The lists exist only when goals is non-null, so with no goals both stay null and the
            // checks below treat them as empty.
            activeGoals = arrayListOf()
            endedGoals = arrayListOf()
        }
        goals?.forEach {
            // The match is case-sensitive: only a status exactly equal to the ended constant
            // counts as ended, and every other status goes to the active list.
            if (it.status.equals(ResourceConstants.endedStatus, ignoreCase = false)) {
                endedGoals?.add(it)
            } else {
                // The !! holds because this loop runs only when goals is non-null, and in that
                // case activeGoals was created above.
                activeGoals!!.add(it)
            }
        }

        if (!showEndGoalOnly) {
            if (!activeGoals.isNullOrEmpty()) {
                activeGoalsRecyclerView.visibility = View.VISIBLE
                activeGoalsHeader.visibility = View.VISIBLE
            } else {
                activeGoalsRecyclerView.visibility = View.GONE
                activeGoalsHeader.visibility = View.GONE
            }
        } else {
            activeGoalsRecyclerView.visibility = View.GONE
            activeGoalsHeader.visibility = View.GONE
        }

        if (!endedGoals.isNullOrEmpty()) {
            endedGoalsRecyclerView.visibility = View.VISIBLE
            // In ended-only mode the ended list is shown without its header.
            endedGoalsHeader.visibility = if (showEndGoalOnly) View.GONE else View.VISIBLE
        } else {
            endedGoalsRecyclerView.visibility = View.GONE
            endedGoalsHeader.visibility = View.GONE
            if (showEndGoalOnly) {
                noEndedCarePlanGoal.visibility = View.VISIBLE
            }
        }

        // An empty goals list hides both lists; the general empty message appears only outside
        // ended-only mode, which shows its own message above instead.
        if (goals.isNullOrEmpty()) {
            if (!showEndGoalOnly) {
                noCarePlanGoal.visibility = View.VISIBLE
            }
            activeGoalsRecyclerView.visibility = View.GONE
            endedGoalsRecyclerView.visibility = View.GONE
        }

        if (!showEndGoalOnly && activeGoals != null) {
            val activeGoalsString = AppUtils.getStringResource(CareRecordResources.Strings.activeGoalsTitle)
            // For example, three active goals give the header the string-resource title followed
            // by " (3) ", with a trailing space.
            activeGoalsHeader.text = "$activeGoalsString (${activeGoals!!.count()}) "
        }

        if (endedGoals != null) {
            var endedGoalsString = AppUtils.getStringResource(CareRecordResources.Strings.endedGoalsTitle)
            endedGoalsHeader.text = "$endedGoalsString (${endedGoals!!.count()}) "
        }

        // An adapter is attached only to a non-empty list with a known patientId; otherwise its
        // adapter field stays unassigned.
        if (!showEndGoalOnly && !activeGoals.isNullOrEmpty() && patientId != null ) {
            carePlanActiveGoalAdapter = CarePlanAdapter(careRecordActivity, activeGoals!!, patientId!!)
            activeGoalsRecyclerView.adapter = carePlanActiveGoalAdapter
        }

        if (!endedGoals.isNullOrEmpty() && patientId != null) {
            carePlanEndedGoalAdapter = CarePlanAdapter(careRecordActivity, endedGoals!!, patientId!!)
            endedGoalsRecyclerView.adapter = carePlanEndedGoalAdapter
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if any other activity hosts this fragment.
        careRecordActivity = context as CareRecordActivity
    }
}
