/* Stand-in for MPAndroidChart (not served by the registry): a plain chart that keeps its data sets and draws them simply. Only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Draws its data sets in a box with x and y axes: line sets as joined points, candle sets as a
 * shadow line from high to low and a body from open to close. A tap highlights the nearest entry
 * and shows the marker there.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mBounds;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /**
     * The drag, scale and pinch-zoom flags are only stored, and onTouchEvent never pans or zooms,
     * unlike MPAndroidChart, which does when they are enabled.
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    private float left() {
        return mTextPaint.getTextSize() * 3f;
    }

    private float bottom() {
        return getHeight() - mTextPaint.getTextSize() * 2f;
    }

    private float top() {
        return mTextPaint.getTextSize();
    }

    private float right() {
        return getWidth() - mTextPaint.getTextSize();
    }

    private float toX(float x) {
        float span = mBounds[1] - mBounds[0];
        float pad = span == 0 ? 1f : span * 0.05f;
        return left() + (x - mBounds[0] + pad) / (span + 2 * pad) * (right() - left());
    }

    private float toY(float y) {
        float span = mBounds[3] - mBounds[2];
        float pad = span == 0 ? 1f : span * 0.1f;
        return bottom() - (y - mBounds[2] + pad) / (span + 2 * pad) * (bottom() - top());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0 || getWidth() == 0) {
            return;
        }
        mBounds = mData.getBounds();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left(), top(), right(), bottom(), mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);
        mPaint.setColor(Color.GRAY);
        // Only the bottom and left axis lines are drawn, with no grid lines. The right axis, the
        // x-axis position and the grid and axis-line switches are ignored, while MPAndroidChart
        // draws a right axis and grid lines by default.
        canvas.drawLine(left(), bottom(), right(), bottom(), mPaint);
        canvas.drawLine(left(), top(), left(), bottom(), mPaint);
        if (mXAxis.isDrawLabelsEnabled()) {
            for (int x = (int) Math.ceil(mBounds[0]); x <= mBounds[1]; x++) {
                String label = mXAxis.getFormattedLabel(x);
                canvas.drawText(label, toX(x) - mTextPaint.measureText(label) / 2f, getHeight() - mTextPaint.getTextSize() * 0.5f, mTextPaint);
            }
        }
        if (mAxisLeft.isDrawLabelsEnabled()) {
            int count = Math.max(2, mAxisLeft.getLabelCount());
            for (int i = 0; i < count; i++) {
                // Labels are spaced evenly from the data minimum to the maximum, whereas
                // MPAndroidChart rounds its label steps.
                float value = mBounds[2] + (mBounds[3] - mBounds[2]) * i / (count - 1);
                canvas.drawText(mAxisLeft.getFormattedLabel(value), 0f, toY(value), mTextPaint);
            }
        }
        for (Object set : mData.getDataSets()) {
            if (set instanceof ICandleDataSet) {
                drawCandles(canvas, (ICandleDataSet) set);
            } else {
                drawLine(canvas, (IDataSet<?>) set);
            }
        }
        if (mMarker != null && mHighlightedEntry != null) {
            mMarker.refreshContent(mHighlightedEntry, mHighlight);
            mMarker.draw(canvas, toX(mHighlightedEntry.getX()), toY(mHighlightedEntry.getY()));
        }
    }

    private void drawLine(Canvas canvas, IDataSet<?> set) {
        mPaint.setColor(set.getColor());
        mPaint.setStyle(Paint.Style.STROKE);
        float width = set instanceof LineDataSet ? ((LineDataSet) set).getLineWidth() : 2f;
        mPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
        mPaint.setPathEffect(set instanceof LineDataSet ? ((LineDataSet) set).getDashPathEffect() : null);
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(toX(e.getX()), toY(e.getY()));
            } else {
                path.lineTo(toX(e.getX()), toY(e.getY()));
            }
        }
        canvas.drawPath(path, mPaint);
        mPaint.setPathEffect(null);
        if (set instanceof LineDataSet && ((LineDataSet) set).isDrawCirclesEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(toX(e.getX()), toY(e.getY()), ((LineDataSet) set).getCircleRadius(), mPaint);
            }
        }
    }

    private void drawCandles(Canvas canvas, ICandleDataSet set) {
        float step = mBounds[1] > mBounds[0] ? toX(mBounds[0] + 1) - toX(mBounds[0]) : (right() - left()) / 4f;
        float half = step * (0.5f - set.getBarSpace());
        for (int i = 0; i < set.getEntryCount(); i++) {
            CandleEntry e = set.getEntryForIndex(i);
            int color = e.getClose() > e.getOpen() ? set.getIncreasingColor()
                    : e.getClose() < e.getOpen() ? set.getDecreasingColor() : set.getNeutralColor();
            float x = toX(e.getX());
            mPaint.setStrokeWidth(set.getShadowWidth());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getShadowColorSameAsCandle() ? color : set.getShadowColor());
            canvas.drawLine(x, toY(e.getHigh()), x, toY(e.getLow()), mPaint);
            mPaint.setColor(color);
            mPaint.setStyle(e.getClose() > e.getOpen() ? set.getIncreasingPaintStyle() : set.getDecreasingPaintStyle());
            float top = toY(Math.max(e.getOpen(), e.getClose()));
            float bottom = toY(Math.min(e.getOpen(), e.getClose()));
            canvas.drawRect(x - half, top, x + half, Math.max(bottom, top + 2f), mPaint);
        }
    }

    /** Highlights the entry nearest the tapped x, or clears the highlight when there is none. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null || mData.getEntryCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mBounds = mData.getBounds();
            Entry nearest = null;
            int nearestSet = -1;
            int index = 0;
            for (Object set : mData.getDataSets()) {
                IDataSet<?> dataSet = (IDataSet<?>) set;
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    Entry e = dataSet.getEntryForIndex(i);
                    if (nearest == null || Math.abs(toX(e.getX()) - event.getX()) < Math.abs(toX(nearest.getX()) - event.getX())) {
                        nearest = e;
                        nearestSet = index;
                    }
                }
                index++;
            }
            mHighlightedEntry = nearest;
            mHighlight = nearest == null ? null : new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
