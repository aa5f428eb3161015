/*
 * Slides a row's surface (its last child) sideways with a ViewDragHelper, clamped between
 * minOffset, the negated width of the Right action view, and maxOffset, the width of the Left one.
 * Every position change goes through onOffsetChanged, whether it comes from a drag, the settle
 * animation or close. onOffsetChanged stores offset, moves the action views via placeDragViews and
 * fires the listener events. onLayout reapplies the stored offset after each layout pass, and
 * computeScroll keeps the settle animation running one frame at a time.
 */
package com.beltalia.emismobile.framework.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A list row whose surface (its last child) slides sideways to uncover action views (delete, undo)
 * added with addDrag. A view on the Left side is uncovered by swiping right, one on the Right side
 * by swiping left.
 */
public class SwipeLayout extends FrameLayout {

    public enum SwipeSide { Left, Right }

    /** PullOut: the action view slides in with the surface. LayDown: it stays put under it. */
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout);

        void onHandRelease(SwipeLayout layout);
    }

    /**
     * One action view per side; calling addDrag again for the same side replaces the earlier view.
     */
    private final Map<SwipeSide, View> dragViews = new EnumMap<>(SwipeSide.class);
    /**
     * Each round of callbacks iterates over a copy, so a listener that adds another listener
     * during a callback causes no ConcurrentModificationException.
     */
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    /**
     * The surface's shift from its laid-out position, in pixels: positive uncovers the Left view,
     * negative the Right view, and 0 means closed.
     */
    private int offset;
    /**
     * Set when the offset leaves 0 and cleared once onOpen fires, so onOpen is sent at most once
     * per opening.
     */
    private boolean opening;
    /**
     * Keeps onStartClose from repeating while the surface travels back to 0.
     */
    private boolean closing;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                // The surface can be grabbed only while at least one side has a limit other than
                // 0; otherwise the touch passes on to the children.
                return child == getSurfaceView() && (maxOffset() != 0 || minOffset() != 0);
            }

            @Override
            public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
                // Once the row has the finger, a pager or list around it must not take the swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int getViewHorizontalDragRange(@NonNull View child) {
                // The full travel across both sides; for example, a 120 px Left view and an 80 px
                // Right view give 120 - (-80) = 200.
                return maxOffset() - minOffset();
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                // With max 120 and min -80, a drag to 150 becomes 120 and a drag to -100 becomes
                // -80.
                return Math.max(minOffset(), Math.min(maxOffset(), left));
            }

            @Override
            public void onViewPositionChanged(@NonNull View changed, int left, int top, int dx, int dy) {
                onOffsetChanged(left);
            }

            @Override
            public void onViewReleased(@NonNull View released, float xvel, float yvel) {
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRelease(SwipeLayout.this);
                }
                // The surface opens toward the side it is already on if the fling goes that way,
                // or, with no horizontal velocity, if it is past halfway; any other release closes
                // it. With max 120 at offset 70 and xvel 0, 70 > 60 opens to 120, while offset 50
                // closes to 0.
                int target = 0;
                if (offset > 0 && (xvel > 0 || (xvel == 0 && offset > maxOffset() / 2))) {
                    target = maxOffset();
                } else if (offset < 0 && (xvel < 0 || (xvel == 0 && offset < minOffset() / 2))) {
                    target = minOffset();
                }
                // settleCapturedViewAt returns true while motion remains; the invalidate makes
                // computeScroll run on the next frame to carry it on.
                if (dragHelper.settleCapturedViewAt(target, released.getTop())) {
                    ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
                }
            }
        });
    }

    public View getSurfaceView() {
        // The last child is drawn on top, so it is the surface; with no children the result is
        // null.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void addDrag(SwipeSide side, View view) {
        dragViews.put(side, view);
        // Asks for a layout so that onLayout places the new view against the current offset.
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public boolean isLeftSwipeEnabled() {
        return leftSwipeEnabled;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        // minOffset reads this on every drag; a row that is already open is not moved by changing
        // it.
        leftSwipeEnabled = enabled;
    }

    public boolean isRightSwipeEnabled() {
        return rightSwipeEnabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    /** Slides the surface back over the action views. */
    public void close() {
        // Jumps straight back without animation. Listeners get onUpdate and onClose, and also
        // onStartClose when the row was fully open.
        View surface = getSurfaceView();
        if (surface == null || offset == 0) {
            return;
        }
        surface.offsetLeftAndRight(-offset);
        onOffsetChanged(0);
    }

    private int maxOffset() {
        View left = dragViews.get(SwipeSide.Left);
        // Uses the Left view's measured width, which is 0 before its first layout, and only while
        // rightSwipeEnabled is set.
        return rightSwipeEnabled && left != null ? left.getWidth() : 0;
    }

    private int minOffset() {
        View right = dragViews.get(SwipeSide.Right);
        // Uses the Right view's negated width, and only while leftSwipeEnabled is set.
        return leftSwipeEnabled && right != null ? -right.getWidth() : 0;
    }

    private void onOffsetChanged(int newOffset) {
        int old = offset;
        offset = newOffset;
        placeDragViews();
        List<SwipeListener> snapshot = new ArrayList<>(listeners);
        // Leaving 0 starts an opening and cancels any closing.
        if (old == 0 && offset != 0) {
            opening = true;
            closing = false;
            for (SwipeListener listener : snapshot) {
                listener.onStartOpen(this);
            }
        } else if (!closing && Math.abs(offset) < Math.abs(old) && (old == maxOffset() || old == minOffset())) {
            closing = true;
            opening = false;
            for (SwipeListener listener : snapshot) {
                listener.onStartClose(this);
            }
        }
        for (SwipeListener listener : snapshot) {
            listener.onUpdate(this);
        }
        // Reaching 0 ends both states and sends onClose; reaching either limit during an opening
        // sends onOpen once.
        if (offset == 0 && old != 0) {
            opening = closing = false;
            for (SwipeListener listener : snapshot) {
                listener.onClose(this);
            }
        } else if (offset != 0 && (offset == maxOffset() || offset == minOffset()) && opening) {
            opening = false;
            for (SwipeListener listener : snapshot) {
                listener.onOpen(this);
            }
        }
    }

    private void placeDragViews() {
        View left = dragViews.get(SwipeSide.Left);
        if (left != null) {
            // In PullOut the Left view's right edge follows the surface's left edge: at offset 50
            // and width 120 it sits at x -70. In LayDown it stays at x 0. offsetLeftAndRight moves
            // the view by the difference without another layout pass.
            int x = showMode == ShowMode.PullOut ? offset - left.getWidth() : 0;
            left.offsetLeftAndRight(x - left.getLeft());
            // INVISIBLE keeps the view's place in the layout, so its width stays available to
            // maxOffset.
            left.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        View right = dragViews.get(SwipeSide.Right);
        if (right != null) {
            // In PullOut the Right view's left edge follows the surface's right edge; with a
            // parent 400 px wide and offset -80 it sits at 320. In LayDown its right edge is
            // pinned to the parent's.
            int x = showMode == ShowMode.PullOut ? getWidth() + offset : getWidth() - right.getWidth();
            right.offsetLeftAndRight(x - right.getLeft());
            right.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null) {
            // super.onLayout puts the surface back at its layout position; without reapplying
            // offset, an open row would snap shut on any relayout.
            surface.offsetLeftAndRight(offset);
        }
        placeDragViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled row never intercepts, so its children receive touches as usual.
        return isEnabled() && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here so the helper can follow the
        // drag.
        return true;
    }

    @Override
    public void computeScroll() {
        // Repeats every frame until the settle comes to rest.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
