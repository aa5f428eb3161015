package com.beltalia.emismobile.carerecord.common.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NonScrollableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    // Touch paging stays disabled while this is false
    private var pagingEnabled: Boolean = false

    /**
     * While paging is disabled, swipes do nothing, but changing the page from code still works.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(event)

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Not intercepting lets child views keep receiving the touches.
        return pagingEnabled && super.onInterceptTouchEvent(event)
    }

    /**
     * The care plan pager sits in the record's scroll view, which sets it no height: it takes its
     * tallest page's height, so a page shows whole and the record scrolls.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        for (i in 0 until childCount) {
            getChildAt(i).measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            height = maxOf(height, getChildAt(i).measuredHeight)
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
