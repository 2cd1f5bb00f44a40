package com.android.dragdrop.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose child rows can be dragged within their group and dropped at another
 * place of it. A drag starts when drag is allowed and a child row is touched at its drag handle
 * (the left quarter of the row); a row dropped beside the list is removed.
 */
public class DragNDropListView extends ExpandableListView {

    private boolean mAllowDrag = false;

    private boolean mDragging = false;
    private int mDragGroup;
    private int mDragChild;
    private int mDragOffset;
    private int mDragY;
    private View mDragItem;
    private Bitmap mDragBitmap;

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    /**
     * @param allowDrag true if child rows may be dragged
     */
    public void setAllowDrag(boolean allowDrag) {
        mAllowDrag = allowDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mAllowDrag && x < getWidth() / 4 && startDrag(x, y)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    mDragY = y;
                    if (mDragListener != null) {
                        mDragListener.onDrag(x, y, this);
                    }
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    stopDrag(x, y);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Starts dragging the child row at the given point.
     *
     * @return true if there is a child row to drag
     */
    private boolean startDrag(int x, int y) {
        int flatPosition = pointToPosition(x, y);
        if (flatPosition == INVALID_POSITION) {
            return false;
        }
        long packed = getExpandableListPosition(flatPosition);
        if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
            return false;
        }

        mDragGroup = getPackedPositionGroup(packed);
        mDragChild = getPackedPositionChild(packed);
        mDragItem = getChildAt(flatPosition - getFirstVisiblePosition());
        mDragOffset = y - mDragItem.getTop();
        mDragY = y;
        mDragBitmap = null;
        if (mDragItem.getWidth() > 0 && mDragItem.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(mDragItem.getWidth(), mDragItem.getHeight(), Bitmap.Config.ARGB_8888);
            mDragItem.draw(new Canvas(mDragBitmap));
        }
        mDragging = true;

        if (mDragListener != null) {
            mDragListener.onStartDrag(mDragItem);
        }
        invalidate();
        return true;
    }

    /**
     * Ends the drag at the given point: beside the list the row is removed, otherwise it is
     * dropped at the place of its group nearest to the point.
     */
    private void stopDrag(int x, int y) {
        mDragging = false;
        mDragBitmap = null;
        if (mDragListener != null) {
            mDragListener.onStopDrag(mDragItem);
        }
        mDragItem = null;
        invalidate();

        int[] source = new int[]{mDragGroup, mDragChild};
        if (x < 0 || x > getWidth()) {
            if (mRemoveListener != null) {
                mRemoveListener.onRemove(source);
            }
            return;
        }

        ExpandableListAdapter adapter = getExpandableListAdapter();
        int lastChild = adapter.getChildrenCount(mDragGroup) - 1;
        int firstFlat = getFlatListPosition(getPackedPositionForChild(mDragGroup, 0));
        int lastFlat = getFlatListPosition(getPackedPositionForChild(mDragGroup, lastChild));

        // The row under the point, kept within the group of the dragged row
        int flatPosition = pointToPosition(getWidth() / 2, y);
        if (flatPosition == INVALID_POSITION) {
            flatPosition = (y < 0) ? firstFlat : lastFlat;
        }
        flatPosition = Math.max(firstFlat, Math.min(lastFlat, flatPosition));
        int destChild = flatPosition - firstFlat;

        if (destChild != mDragChild && mDropListener != null) {
            mDropListener.onDrop(source, new int[]{mDragGroup, destChild});
        }
    }

    /**
     * Draws the dragged row at the current touch point.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, null);
        }
    }
}
