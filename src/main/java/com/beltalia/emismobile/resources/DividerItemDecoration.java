/*
 * Paints a divider drawable between the items of a RecyclerView that uses a LinearLayoutManager,
 * vertical or horizontal. The constructor resolves the drawable once. getItemOffsets reserves its
 * intrinsic height or width before every item except position 0, and onDraw paints it into that
 * gap across the list's padded width or height. The skipFirst and drawLast flags change only what
 * onDraw paints, not the space reserved.
 */
package com.beltalia.emismobile.resources;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Null when the theme supplies no listDivider; both overrides then add no offsets and paint
     * nothing of their own.
     */
    private Drawable divider;
    private boolean skipFirst = false;                  //When set, a divider is also drawn before the FIRST item.
    private boolean drawLast = false;                   //An indicator to add divider for Very LAST Item.

    /**
     * @param context Current context, used to resolve the list divider attribute.
     * @param attributes Attribute set the list divider is resolved from.
     */
    public DividerItemDecoration(Context context, AttributeSet attributes) {
        final int[] attrs = new int[]{android.R.attr.listDivider};
        // Resolves android.R.attr.listDivider from the attribute set and the context's theme;
        // index 0 matches the single attribute requested, and recycle releases the array once the
        // drawable is read.
        final TypedArray a = context.obtainStyledAttributes(attributes, attrs);
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public final void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (null == divider) {
            return;
        }

        // Position 0, and -1 for a view with no adapter position, gets no offset, so no gap opens
        // above or left of the first item.
        if (parent.getChildPosition(view) <= 0) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (null == divider) {
            super.onDraw(canvas, parent, state);
            return;
        }

        // Bounds not set by the orientation branch start at 0
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = (parent.getWidth() - parent.getPaddingRight());
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = (parent.getHeight() - parent.getPaddingBottom());
        }

        // Indices count visible children, not adapter positions; starting at 1 leaves the first
        // visible child without a divider above it.
        for (int i = !skipFirst ? 1 : 0; i < childCount; i++) {

            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider ends just above the child's top margin: child top 100, topMargin 8
                // and size 2 give bounds 90 to 92, inside the reserved gap.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft() - params.leftMargin - size;
                right = left + size;
            }

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }

        if(drawLast && childCount > 0)
        {
            View child = parent.getChildAt(childCount -1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The trailing divider starts right after the last visible child's bottom margin.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getRight() + params.rightMargin;
                right = left + size;
            }

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * Both overrides rely on this, so any other layout manager, or none, raises
     * IllegalStateException once a divider is measured or drawn.
     */
    private static int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException (
                    "DividerItemDecoration can only be used with a LinearLayoutManager."
            );
        }
    }

}
