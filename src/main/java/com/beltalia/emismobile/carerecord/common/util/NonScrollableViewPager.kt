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
}
