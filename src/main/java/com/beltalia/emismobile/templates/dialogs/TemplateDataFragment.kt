package com.beltalia.emismobile.templates.dialogs

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.TemplateDetail

/**
 * Non-UI fragment that is retained across configuration changes and holds the template data.
 */
class TemplateDataFragment : Fragment() {

    /** The cached [TemplateDetail]. */
    var templateDetail: TemplateDetail? = null

    /** Lists of [CodeHistoryValue] keyed by code. */
    var historyByCode: HashMap<String, ArrayList<CodeHistoryValue>>? = null

    /** JSON of the pager's events, stored when the pager saves its instance state. */
    var savedEventsJson: String? = null

    /** Per-page values, one for each component of the page. */
    var optionIndexes: ArrayList<ArrayList<Int>>? = null

    /** The component definitions for each page. */
    var componentGroups: ArrayList<ArrayList<ComponentDefinition>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same instance and its fields are kept across configuration changes. They are not
        // written to a Bundle, so they do not outlive the process.
        retainInstance = true
    }
}
