package com.eldebex.smsparser3.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder by a handle view (dragHandleId) in each row. A press on the handle lifts the
 * row, which then follows the finger; on release the row's centre picks the row it lands on, and
 * moveListener gets the two adapter positions. The list near the top or bottom edge scrolls
 * while dragging. It is added to the RecyclerView both as decoration and as touch listener, and
 * scrollListener as its scroll listener.
 */
public final class DragCallback extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public int dragHandleId = View.NO_ID;
    public MoveListener moveListener;
    public SwipeListener swipeListener;
    /**
     * Redraws the lifted row when the list scrolls under it, so it stays under the finger.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (selectedPosition != RecyclerView.NO_POSITION) {
                recyclerView.invalidate();
            }
        }
    };

    private int selectedPosition = RecyclerView.NO_POSITION;
    // Finger position in the RecyclerView and its distance from the lifted row's top.
    private int fingerY;
    private int touchOffset;
    private int itemHeight;

    public interface MoveListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    public interface SwipeListener {
        void onDragStarted();

        void onDragEnded();
    }

    public DragCallback() {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return selectedPosition != RecyclerView.NO_POSITION;
        }
        View item = rv.findChildViewUnder(e.getX(), e.getY());
        if (item == null) {
            return false;
        }
        View handle = item.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        rv.offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains((int) e.getX(), (int) e.getY())) {
            return false;
        }
        int position = rv.getChildAdapterPosition(item);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        selectedPosition = position;
        fingerY = (int) e.getY();
        touchOffset = fingerY - item.getTop();
        itemHeight = item.getHeight();
        if (rv.getParent() != null) {
            rv.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (swipeListener != null) {
            swipeListener.onDragStarted();
        }
        rv.invalidate();
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (selectedPosition == RecyclerView.NO_POSITION) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = (int) e.getY();
                // Within half a row of an edge the list scrolls a quarter row per move.
                int edge = itemHeight / 2;
                if (fingerY < edge) {
                    rv.scrollBy(0, -Math.max(1, itemHeight / 4));
                } else if (fingerY > rv.getHeight() - edge) {
                    rv.scrollBy(0, Math.max(1, itemHeight / 4));
                }
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                fingerY = (int) e.getY();
                drop(rv, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(rv, false);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Lifts the dragged row to the finger and keeps every other row in place; views recycled
     * during the drag get their place back.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        float lift = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parent.getResources().getDisplayMetrics());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (selectedPosition != RecyclerView.NO_POSITION && parent.getChildAdapterPosition(child) == selectedPosition) {
                child.setTranslationY(fingerY - touchOffset - child.getTop());
                ViewCompat.setTranslationZ(child, lift);
            } else if (child.getTranslationY() != 0 || ViewCompat.getTranslationZ(child) != 0) {
                child.setTranslationY(0);
                ViewCompat.setTranslationZ(child, 0);
            }
        }
    }

    /**
     * The row under the lifted row's centre; above the first or below the last visible row it is
     * that row. NO_POSITION when nothing is found.
     */
    private int findTargetPosition(RecyclerView rv) {
        int center = fingerY - touchOffset + itemHeight / 2;
        int first = RecyclerView.NO_POSITION, last = RecyclerView.NO_POSITION;
        int firstTop = Integer.MAX_VALUE, lastBottom = Integer.MIN_VALUE;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // The lifted row is measured at its place in the list, not where it is drawn.
            int top = child.getTop();
            int bottom = child.getBottom();
            if (center >= top && center < bottom) {
                return position;
            }
            if (top < firstTop) {
                firstTop = top;
                first = position;
            }
            if (bottom > lastBottom) {
                lastBottom = bottom;
                last = position;
            }
        }
        if (first != RecyclerView.NO_POSITION && center < firstTop) {
            return first;
        }
        if (last != RecyclerView.NO_POSITION && center >= lastBottom) {
            return last;
        }
        return RecyclerView.NO_POSITION;
    }

    private void drop(RecyclerView rv, boolean move) {
        int from = selectedPosition;
        int to = move ? findTargetPosition(rv) : RecyclerView.NO_POSITION;
        selectedPosition = RecyclerView.NO_POSITION;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            child.setTranslationY(0);
            ViewCompat.setTranslationZ(child, 0);
        }
        if (swipeListener != null) {
            swipeListener.onDragEnded();
        }
        if (to != RecyclerView.NO_POSITION && to != from && moveListener != null) {
            moveListener.onItemMoved(from, to);
        }
        rv.invalidate();
    }
}
