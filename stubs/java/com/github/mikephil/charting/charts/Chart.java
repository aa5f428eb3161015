/* Stand-in for MPAndroidChart (not served by the registry): a plain chart that keeps its data sets and draws them simply. Only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** A view that holds chart data and a marker, and draws a "no data" text when it has no entries. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected IMarker mMarker;
    protected Highlight mHighlight;
    protected Entry mHighlightedEntry;
    protected boolean mTouchEnabled = true;
    protected int mMaxVisibleCount = 100;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNoDataText = "No chart data available.";

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightedEntry = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public Highlight getHighlighted() {
        return mHighlight;
    }

    /** Redraws after the data changed. */
    public void notifyDataSetChanged() {
        // This only schedules a redraw, and bounds are read from the data when drawing, whereas
        // MPAndroidChart recomputes its axes and legend here.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the no-data text is drawn here, and the description and legend are never drawn,
        // while MPAndroidChart draws both.
        if (mData == null || mData.getEntryCount() == 0) {
            canvas.drawText(mNoDataText, getWidth() / 2f - mTextPaint.measureText(mNoDataText) / 2f, getHeight() / 2f, mTextPaint);
        }
    }
}
