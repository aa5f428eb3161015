/*
 * Shows the history of one ValueEntry both as a table and as a chart. onViewCreated turns the
 * entry and its children into HistoryItem rows, sorts them for the InvestigationTrendsAdapter
 * list, and hands the same rows to prepareChartData. prepareChartData groups the rows by date and
 * draws a candlestick chart if any value contains "/" and a line chart otherwise. A RadioGroup
 * switches between the table and graph layouts, and a spinner sends a month count to the adapter's
 * filter. Calls must run in fragment order: onAttach stores the activity, onCreate reads the
 * argument, and onViewCreated binds every lateinit view before prepareChartData uses them.
 */
package com.beltalia.emismobile.carerecord.history.view

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.HistoryDateComparator
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.chart.ChartPopoverMarker
import com.beltalia.emismobile.carerecord.investigations.InvestigationTrendsAdapter
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.HistoryItem
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.appinfo.Callback
import com.beltalia.emismobile.framework.util.AppUtils
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet
import java.util.Collections

/*
 * Value History Fragment
 * This is the fragment that handles the value trends table and graph display.
 *
 */
class ValueHistoryFragment : Fragment(), RadioGroup.OnCheckedChangeListener, Callback {
    /**
     * Returns the root view to be displayed by the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) : View? {
        // Passes attachToRoot false so the fragment manager adds the inflated view to the
        // container itself.
        val rootView = inflater.inflate(CareRecordResources.LayoutIds.fragment_value_history, container, false)
        return rootView
    }

    override fun onAttach(context: Context){
        super.onAttach(context)
        // The host must be a CareRecordActivity, or this cast throws ClassCastException; later
        // steps need its action bar, options menu and FAB methods.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps its fields across configuration changes, so fields such as
        // historyItems persist while the view is rebuilt.
        retainInstance = true
        // The key must match the one newInstance writes; without arguments valueEntry stays null
        // and the term, units and first row come out empty.
        valueEntry = arguments?.getParcelable("valueEntry")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialise the line graph
        lineChart = view.findViewById(CareRecordResources.ViewIds.line_chart)!!

        dateText = view.findViewById(CareRecordResources.ViewIds.date_text)!!

        // Initialise the table
        tableLayout = view.findViewById<LinearLayout>(CareRecordResources.ViewIds.table_layout)!!
        graphLayout = view.findViewById<LinearLayout>(CareRecordResources.ViewIds.graph_layout)!!
        termTitle = view.findViewById(CareRecordResources.ViewIds.trend_term_title)!!
        termTableHeader = view.findViewById(CareRecordResources.ViewIds.term_table_header)!!
        graphUnit = view.findViewById(CareRecordResources.ViewIds.graph_unit)!!

        historyList = view.findViewById(CareRecordResources.ViewIds.history_list)!!

        candleStickChart = view.findViewById(CareRecordResources.ViewIds.bp_chart)!!

        dateSpinner = view.findViewById(CareRecordResources.ViewIds.date_filter_spinner)!!

        trendToggle = view.findViewById(CareRecordResources.ViewIds.switch_view)!!
        trendToggle.setOnCheckedChangeListener(this)

        // valueEntry may be null, so the safe calls leave the title, header and unit text null
        // rather than throwing.
        termTitle.text = valueEntry?.term
        termTableHeader.text = valueEntry?.term?.toUpperCase()

        graphUnit.text = valueEntry?.units

        // Clearing first stops a retained instance from adding the same rows again each time the
        // view is rebuilt.
        historyItems.clear()
        val historyItem = HistoryItem()
        historyItem.date = valueEntry?.date
        historyItem.value = valueEntry?.value
        historyItem.units = valueEntry?.units
        historyItem.range = valueEntry?.range
        // Comparing with true maps a null entry or a null flag to false.
        historyItem.abnormal = valueEntry?.abnormal == true
        historyItem.sharedOrganisationId = valueEntry?.organisationIdVal
        historyItems.add(historyItem)

        var childHistoryLine: HistoryItem
        // orEmpty lets an entry with no children list fall through with only the parent row.
        for (historyLine in valueEntry?.children.orEmpty()) {
            childHistoryLine = HistoryItem()
            childHistoryLine.date = historyLine.date
            childHistoryLine.value = historyLine.value
            childHistoryLine.units = historyLine.units
            childHistoryLine.range = historyLine.range
            childHistoryLine.abnormal = historyLine.abnormal
            childHistoryLine.sharedOrganisationId = historyLine.organisationIdVal
            historyItems.add(childHistoryLine)
        }

        // Runs before the sort below, but the chart makes its own copies and sorts them, so the
        // order here does not affect it.
        prepareChartData(historyItems)

        // The table list uses the comparator with false and the chart copy uses true, so the two
        // can be ordered differently.
        Collections.sort(historyItems, HistoryDateComparator(false))
        historyAdapter = InvestigationTrendsAdapter(this, careRecordActivity,
                historyItems)
        historyList.adapter = historyAdapter

        // Array positions must stay in step with the when cases in DateFilterListener, which maps
        // position 0 to "0", 1 to "1", 2 to "3", 3 to "6", 4 to "12" and any later position to
        // "24".
        val spinnerOptions = arrayOf("All Dates", "Last Month", "Last 3 Months", "Last 6 Months", "Last Year", "Last 2 Years")
        val spinnerAdapter = ArrayAdapter<String>(careRecordActivity,
                android.R.layout.simple_spinner_item, spinnerOptions)
        dateSpinner.adapter = spinnerAdapter
        dateSpinner.onItemSelectedListener = DateFilterListener()

        // Set the action bar title
        val actionBar = careRecordActivity.supportActionBar
        // supportActionBar can be null when the activity has no action bar, so the title is set
        // only when one exists.
        if ((actionBar != null)) {
            AppUtils.setActionBarTitle(actionBar, resources.getString(CareRecordResources.Strings.value_history_title))
        }

        // Refresh the options menu.
        careRecordActivity.invalidateOptionsMenu()
    }

    /**
     * This method is used to group the values by date and set up the matching chart.
     *
     * @param historyItems A list of history items
     */
    private fun prepareChartData(historyItems: List<HistoryItem>?) {
        // Builds one grouped copy per input row. Each copy's valueArray gathers the value of every
        // row that shares its date, including the row itself. Example: rows A:120, A:130, B:140
        // give A[120,130], A[120,130], B[140].
        val tempHistoryItems = ArrayList<HistoryItem>()
        var tempHistoryLine: HistoryItem
        var index: Int
        if (historyItems != null) {
            for (historyLine in historyItems) {
                tempHistoryLine = HistoryItem()
                tempHistoryLine.date = historyLine.date
                tempHistoryLine.value = historyLine.value
                try {
                    if (historyItems.size > 0) {
                        index = 0
                        do {
                            // Dates are compared exactly. Two null dates match each other, so all
                            // undated rows also form one group.
                            if (historyLine.date.equals(historyItems[index].date, ignoreCase = false)) {
                                val value = historyItems[index].value
                                if (value != null) {
                                    tempHistoryLine.valueArray.add(value)
                                }
                            }

                            // Marks the fragment as having chartable data once any row has a
                            // non-empty value string.
                            if (historyLine.value?.isNotEmpty() == true) {
                                hasValues = true
                            }
                            index++
                        } while (index < historyItems.size)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                tempHistoryItems.add(tempHistoryLine)
            }
        }

        // With no usable values, the table is forced on and the toggle is hidden, so the empty
        // chart cannot be chosen.
        if (!hasValues) {
            showTableView()
            trendToggle.visibility = View.GONE
        }

        // remove all duplicate items
        if (tempHistoryItems.size > 0) {
            // Removes later copies whose date and grouped values both equal an earlier one, using
            // equals through ==. In the example, the second A[120,130] is dropped, leaving
            // A[120,130], B[140]. j is stepped back after a removal because the next item moves
            // into slot j.
            var i = 0
            do {
                var j = i + 1
                while (j < tempHistoryItems.size) {
                    if (tempHistoryItems[i].date.equals(tempHistoryItems[j].date, ignoreCase = false)
                            && tempHistoryItems[i].valueArray
                                    == tempHistoryItems[j].valueArray) {
                        tempHistoryItems.remove(tempHistoryItems[j])
                        j--
                    }
                    j++
                }
                i++
            } while (i < tempHistoryItems.size)
        }
        // Only the first value of each date is known to the label loop, but the charts read each
        // item's whole valueArray.
        Collections.sort(tempHistoryItems, HistoryDateComparator(true))
        chartLabels = ArrayList()
        dateLabels = ArrayList()
        // The blank label fills index 0 because line chart entries start at x = 1. For dates A and
        // B, chartLabels is ["", A, B] and x = 1 shows A.
        chartLabels.add("")
        for (item in tempHistoryItems) {
            val date = item.date
            if (date != null) {
                chartLabels.add(date)
                // dateLabels has no blank slot because candle entries use x = itemIndex starting
                // at 0.
                dateLabels.add(date)
            }

            // A single value containing "/" switches the whole chart to candlestick mode.
            if (item.value?.contains("/") == true) {
                hasBloodPressure = true
            }
        }

        // Created before either setup call because both attach it to their chart through
        // chartView.
        markerView = ChartPopoverMarker(this.careRecordActivity,
                CareRecordResources.LayoutIds.chart_popover_marker)
        if (hasBloodPressure) {
            lineChart.visibility = View.GONE
            setupCandleChart(tempHistoryItems)
        } else {
            candleStickChart.visibility = View.GONE
            setupLineChart(tempHistoryItems)
        }
    }

    /**
     * Function to handle Graph/Table
     *
     * // GRAPH BUTTON CLICK - BUTTON 1
     * // TABLE BUTTON CLICK - BUTTON 2
     */
    override fun onCheckedChanged(radioGroup: RadioGroup?, checkId: Int) {
        // GRAPH BUTTON CLICK
        if (checkId == CareRecordResources.ViewIds.graph_button) {
            tableLayout.visibility = View.GONE
            graphLayout.visibility = View.VISIBLE
            dateText.visibility = View.VISIBLE

            // Shows only the chart that prepareChartData chose; the other one was already set to
            // GONE there.
            if (hasBloodPressure) {
                candleStickChart.visibility = View.VISIBLE
            } else {
                lineChart.visibility = View.VISIBLE
            }

            // TABLE BUTTON CLICK
        } else {
            // Any id other than the graph button, including a cleared selection, falls back to the
            // table.
            showTableView()
        }
    }

    /**
     * Hides only the chart that is in use, since prepareChartData has already hidden the other.
     */
    private fun showTableView() {
        tableLayout.visibility = View.VISIBLE
        graphLayout.visibility = View.GONE
        dateText.visibility = View.GONE

        if (hasBloodPressure) {
            candleStickChart.visibility = View.GONE
        } else {
            lineChart.visibility = View.GONE
        }
    }

    private fun setupLineChart(items: List<HistoryItem>) {
        lineChart.setBackgroundColor(Color.WHITE)
        lineChart.description.isEnabled = false
        lineChart.legend.isEnabled = false

        // enable touch gestures
        lineChart.setTouchEnabled(true)
        // enable scaling and dragging
        lineChart.setDrawGridBackground(false)
        lineChart.isDragEnabled = true
        lineChart.setScaleEnabled(true)

        // The marker needs its chart reference so its popover can be placed against this chart.
        markerView.chartView = lineChart
        lineChart.marker = markerView

        // if disabled, scaling can be done on x- and y-axis separately
        lineChart.setPinchZoom(true)

        val xAxis = lineChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Maps each integer x to chartLabels[x], so x = 2 with labels ["", A, B] is labelled B.
        xAxis.valueFormatter = IndexAxisValueFormatter(chartLabels)
        // Caps the axis at six labels. With a blank label plus three dates the count is 4; with
        // ten dates it is 6.
        xAxis.labelCount = if (chartLabels.size <= 6) chartLabels.size else 6
        xAxis.setDrawGridLines(false)
        xAxis.setAvoidFirstLastClipping(true)
        xAxis.setGranularityEnabled(true)
        xAxis.setDrawAxisLine(true)
        // A step of 1 keeps ticks on whole indices, so the formatter never gets a fractional x
        // between two dates.
        xAxis.granularity = 1f

        val leftAxis = lineChart.axisLeft
        leftAxis.setGranularityEnabled(true)
        leftAxis.setDrawZeroLine(false)
        leftAxis.granularity = 1f

        val rightAxis = lineChart.axisRight
        // The right axis is kept but draws no labels or grid, so only the left axis shows a scale.
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
        rightAxis.setGranularityEnabled(false)
        rightAxis.setDrawGridLines(false)
        rightAxis.setDrawLabels(false)
        rightAxis.setDrawZeroLine(false)
        rightAxis.granularity = 0.5f

        fillLineData(items)
    }

    /**
     * Adds every value of every grouped item to one data set at x = index + 1. An empty string
     * plots as 0, and text that does not parse is dropped. Example: A["5.1",""], B["x"] gives (1,
     * 5.1) and (1, 0), and nothing for B.
     */
    private fun fillLineData(items: List<HistoryItem>) {
        var lineDataSet: LineDataSet? = null
        val currentDataSet = ArrayList<Entry>()
        val dataSets = ArrayList<LineDataSet>()
        var index = 0
        var graphData: String
        // With no items, lineDataSet stays null, the styling calls below are skipped, and the
        // chart gets an empty LineData.
        if (items.size > 0) {
            do {
                // every value adds an entry; a single data set holding all entries is made after the loop
                for (id in items[index].valueArray.indices) {
                    graphData = items[index].valueArray[id]
                    if (graphData.isEmpty()) {
                        // 1.toFloat() binds before the addition, so the Int index is promoted and
                        // x is index + 1 as a Float.
                        currentDataSet.add(Entry(index + 1.toFloat(),
                                0f))
                    } else {
                        // Values that do not parse as a float are skipped.
                        val value = items[index].valueArray[id].toFloatOrNull() ?: continue
                        currentDataSet.add(Entry(index + 1.toFloat(), value))
                    }
                }
            } while (++index < items.size)
            lineDataSet = LineDataSet(currentDataSet, "")
            dataSets.add(lineDataSet)
        }

        lineDataSet?.setDrawIcons(false)
        lineDataSet?.setDrawValues(false)
        lineDataSet?.valueTextSize = 25f
        lineDataSet?.color = Color.BLACK
        lineDataSet?.lineWidth = 1f
        lineDataSet?.circleRadius = 3f
        lineDataSet?.setDrawCircles(true)
        lineDataSet?.setDrawCircleHole(false)
        lineDataSet?.setFormLineWidth(1f)
        lineDataSet?.setFormLineDashEffect(DashPathEffect(floatArrayOf(10f, 5f), 0f))
        lineDataSet?.setFormSize(15f)
        lineDataSet?.valueTextSize = 12f
        // Scales the line against the left axis, which is the one with visible labels.
        lineDataSet?.setAxisDependency(YAxis.AxisDependency.LEFT)

        val data = LineData(dataSets)
        lineChart.data = data
        lineChart.invalidate()
        lineChart.notifyDataSetChanged()
    }

    /**
     * Candle x values are item indices starting at 0, matched to dateLabels, which has no blank
     * first slot.
     */
    private fun setupCandleChart(items: List<HistoryItem>) {
        candleStickChart.setBackgroundColor(Color.WHITE)
        candleStickChart.description.isEnabled = false
        candleStickChart.setMaxVisibleValueCount(60)
        markerView.chartView = candleStickChart
        candleStickChart.marker = markerView

        // if disabled, scaling can be done on x- and y-axis separately
        candleStickChart.setPinchZoom(true)
        candleStickChart.setPinchZoom(false)
        candleStickChart.setDrawGridBackground(false)

        val xAxis = candleStickChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(true)
        // Uses dateLabels, so x = 0 shows the first date.
        xAxis.valueFormatter = IndexAxisValueFormatter(dateLabels)
        xAxis.labelCount = if (dateLabels.size <= 6) dateLabels.size else 6
        xAxis.setGranularityEnabled(true)

        val leftAxis = candleStickChart.axisLeft
        // Lets the axis fit the range of the readings instead of starting at zero.
        leftAxis.setStartAtZero(false)
        leftAxis.setDrawLabels(true)
        leftAxis.setDrawGridLines(true)

        val rightAxis = candleStickChart.axisRight
        // Only the left axis is shown.
        rightAxis.isEnabled = false

        val legend = candleStickChart.legend
        legend.isEnabled = false

        fillCandleData(items)
    }

    /**
     * Turns each "high/low" string into a candle whose shadow runs from high to low and whose body
     * opens at high and closes at low. Example: "120/80" at itemIndex 2 gives CandleEntry(2, 120,
     * 80, 120, 80). An empty string gives a zero candle at that x.
     */
    private fun fillCandleData(items: List<HistoryItem>) {
        val yValuesBloodPress = ArrayList<CandleEntry>()
        val dataSetsBloodPress = ArrayList<ICandleDataSet>()
        var bloodPressData: String
        var splitBloodPress: List<String>
        var itemIndex = 0
        if (items.size > 0) {
            do {
                for (i in items[itemIndex].valueArray.indices) {
                    bloodPressData = items[itemIndex].valueArray[i]
                    if (bloodPressData.isEmpty()) {
                        yValuesBloodPress.add(CandleEntry(itemIndex.toFloat(),
                                0f,
                                0f,
                                0f,
                                0f))
                    } else {
                        bloodPressData = items[itemIndex].valueArray[i]
                        // Strings containing "-" are skipped and add no candle.
                        if (!bloodPressData.contains("-")) {
                            bloodPressData = items[itemIndex].valueArray[i]
                            // systolic/diastolic pair
                            splitBloodPress = bloodPressData.split("/")
                            val high = splitBloodPress[0].toFloatOrNull()
                            val low = splitBloodPress.getOrNull(1)?.toFloatOrNull()
                            // Open above close makes the candle decreasing, so it is filled red by
                            // the settings below.
                            if (high != null && low != null) {
                                yValuesBloodPress.add(CandleEntry(itemIndex.toFloat(),
                                        high,
                                        low,
                                        high,
                                        low))
                            }
                        }
                    }
                    val candleDataSet = CandleDataSet(yValuesBloodPress, "")
                    candleDataSet.setDrawIcons(false)
                    candleDataSet.axisDependency = YAxis.AxisDependency.LEFT
                    candleDataSet.shadowColor = Color.DKGRAY
                    candleDataSet.shadowWidth = 0.7f
                    candleDataSet.decreasingColor = Color.RED
                    candleDataSet.barSpace = 0.45f
                    candleDataSet.decreasingPaintStyle = Paint.Style.FILL
                    candleDataSet.increasingColor = Color.rgb(122, 242, 84)
                    candleDataSet.increasingPaintStyle = Paint.Style.STROKE
                    candleDataSet.neutralColor = Color.BLUE
                    candleDataSet.setDrawValues(false)
                    dataSetsBloodPress.add(candleDataSet)
                }
            } while (++itemIndex < items.size)
        }

        // Each data set added in the loop wraps the same yValuesBloodPress list.
        val bloodPressDataSet = CandleData(dataSetsBloodPress)
        candleStickChart.data = bloodPressDataSet
        candleStickChart.invalidate()
        candleStickChart.notifyDataSetChanged()
    }

    override fun onResult(result: Any?) {
        // Treats the callback result as a HistoryItem list and rebuilds the charts from it. A null
        // result reaches prepareChartData as null, which skips the grouping loop.
        prepareChartData(result as MutableList<HistoryItem>?)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so the back icon, up navigation and FAB are set again after
        // returning from another screen.
        careRecordActivity.setActionBarIcon(ActionBarIconType.Back)
        careRecordActivity.setUpNavigationEnabled(true)
        careRecordActivity.setFabVisible(true)
    }
    /**
     * This class is used to handles the date filter spinner.
     */
    inner class DateFilterListener : AdapterView.OnItemSelectedListener {

        /**
         * Converts the selected position into a month count passed as text, with "0" standing for
         * all dates, and hands it to the adapter's filter.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val dateFilter: String
            when (position) {
            // Filter by All Dates
                0 -> dateFilter = "0"
            // Filter by Last Month
                1 -> dateFilter = "1"
            // Filter by Last 3 Months
                2 -> dateFilter = "3"
            // Filter by Last 6 Months
                3 -> dateFilter = "6"
            // Filter by Last year
                4 -> dateFilter = "12"
            // Filter by Last 2 years
                else -> dateFilter = "24"
            }

            // The adapter is null until onViewCreated has set it, so the safe call skips filtering
            // before then.
            historyAdapter?.filter?.filter(dateFilter)
        }

        /**
         * Nothing is filtered when the selection is cleared.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    companion object ValueHistoryFactory {
        /**
         * Stores the entry under "valueEntry", the key that onCreate reads back. ValueEntry must
         * be Parcelable for putParcelable.
         */
        fun newInstance(valueEntry: ValueEntry): ValueHistoryFragment {
            val fragment = ValueHistoryFragment()
            val args = Bundle()
            args.putParcelable("valueEntry", valueEntry)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The lateinit views are bound in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lineChart: LineChart
    private lateinit var termTitle: TextView
    private lateinit var termTableHeader: TextView
    private lateinit var graphUnit: TextView
    private lateinit var dateText: TextView
    private lateinit var historyList: RecyclerView
    private lateinit var tableLayout: LinearLayout
    private lateinit var graphLayout: LinearLayout
    private lateinit var trendToggle: RadioGroup

    private var valueEntry: ValueEntry? = null

    /**
     * Set in onAttach and used by the adapters, the marker and the action bar calls.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var candleStickChart: CandleStickChart
    private lateinit var dateSpinner: Spinner

    /**
     * Rebuilt in each prepareChartData call. chartLabels has a leading blank for the line chart
     * and dateLabels has none for the candle chart.
     */
    private var dateLabels = ArrayList<String>()
    private var chartLabels = ArrayList<String>()
    /**
     * The ungrouped rows shown in the table, sorted by date, and the list the adapter filters.
     */
    private var historyItems = ArrayList<com.beltalia.emismobile.entities.HistoryItem>()
    private var historyAdapter: InvestigationTrendsAdapter? = null

    /**
     * Both flags are only set to true in the shown code. They decide which chart is shown and
     * whether the graph toggle is available.
     */
    private var hasBloodPressure = false
    private var hasValues = false
    /**
     * Assigned in prepareChartData before either chart setup method reads it.
     */
    private lateinit var markerView: ChartPopoverMarker

}
