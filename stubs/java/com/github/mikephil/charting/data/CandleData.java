/* Stand-in for MPAndroidChart (not served by the registry): a plain chart that keeps its data sets and draws them simply. Only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

import java.util.List;

public class CandleData extends ChartData<ICandleDataSet> {
    @SuppressWarnings("unchecked")
    public CandleData(List<? extends ICandleDataSet> dataSets) {
        super((List<ICandleDataSet>) dataSets);
    }
}
