/*
 * GridView that evens out item heights within each row and takes its column count from
 * AppUtils.getLayoutResIdForDevice. Layout passes, and scrolls that change the first visible
 * position, both call refreshRowHeights. setNumColumns, including when called from
 * onConfigurationChanged, reapplies the count and reselects firstVisible.
 */
package com.beltalia.emismobile.framework.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.beltalia.emismobile.framework.ResourceIds;
import com.beltalia.emismobile.framework.util.AppUtils;
import com.beltalia.emismobile.resources.ResourceConstants;

public class EmisGridView extends GridView {
	/**
	 * Field initializers run after the GridView constructor returns, so this value replaces
	 * anything setNumColumns stored during super construction.
	 */
	private int columnCount = AppUtils.getLayoutResIdForDevice();
	private int firstVisible;

	public EmisGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		setFilterTouchesWhenObscured(context.getResources().getBoolean(ResourceIds.BoolResIds.filterTouchesWhenObscured));
	}

	private void readAttributes(AttributeSet attrs) {
		int attributeCount = attrs.getAttributeCount();

		if (attributeCount > 0) {
			for (int index = 0; index < attributeCount; index++) {
				String name = attrs.getAttributeName(index);

				if ((name != null) && (name.equals(ResourceConstants.numColumnsKey))) {
					columnCount = AppUtils.getLayoutResIdForDevice();
					break;
				}
			}
		}
	}

	@Override
	public void setNumColumns(int newColumnCount) {
		columnCount = newColumnCount;
		super.setNumColumns(columnCount);
		// firstVisible is the position last recorded by onScrollChanged. Reselecting it keeps that
		// item in view after the columns change.
		setSelection(firstVisible);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// use the heights of the items within a row to set their min heights
		// (use the heights of the rows to set the min heights of its items)
		refreshRowHeights();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming height spec is ignored. Integer.MAX_VALUE >> 2 is 536870911, which fits the
		// 30 bits a MeasureSpec keeps for size, so the grid is measured against that bound instead
		// of its parent's height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		columnCount = AppUtils.getLayoutResIdForDevice();
		setNumColumns(columnCount);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		int newFirstVisible = getFirstVisiblePosition();
		if (firstVisible != newFirstVisible) {
			firstVisible = newFirstVisible;
			refreshRowHeights();
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void refreshRowHeights() {
		if (getAdapter() != null) {
			int childCount = getChildCount();
			// Child indices start at the first visible item, and each run of columnCount children
			// counts as one row, so the loop needs a positive columnCount to advance. Example with
			// 3 columns and seven children of heights 100, 120, 90, 80, 80, 150, 60: children 0
			// and 2 get a minimum of 120, children 3 and 4 get 150, and indices 7 and 8 are null
			// and skipped.
			for (int rowIndex = 0; rowIndex < childCount; rowIndex += columnCount) {
				// this may sometimes be 0; need to check it before setting any of the children
				int maxRowHeight = 0;

				for (int columnIndex = rowIndex; columnIndex < (columnCount + rowIndex); columnIndex += 1) {
					View child = getChildAt(columnIndex);
					if ((child != null) && (child.getHeight() > maxRowHeight)) {
						maxRowHeight = child.getHeight();
					}
				}

				if (maxRowHeight > 0) {
					for (int columnIndex = rowIndex; columnIndex < (columnCount + rowIndex); columnIndex += 1) {
						View child = getChildAt(columnIndex);
						if ((child != null) && (child.getHeight() != maxRowHeight)) {
							child.setMinimumHeight(maxRowHeight);
						}
					}
				}
			}
		}
	}

}
