/*
 * Turns a ListView into a drag-to-reorder list while edit mode is on and a DragListener is set. On
 * ACTION_DOWN over an item's drag handle, startDrag hides the item and adds a translucent snapshot
 * of it to the WindowManager. Each move then repositions that snapshot and reports the target
 * position to the listener. When the finger comes within a fifth of the top or bottom edge, a
 * Handler runnable auto-scrolls the list and replays the last stored MotionEvent so the target
 * keeps updating. On release, endDrag shows the item again, calls onDrop with the start and end
 * positions, and removes the overlay. All of this state lives in fields shared by these methods,
 * and activePointerId is -1 whenever no drag is in progress.
 */
package epic.mychart.android.library.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.DragListener;
import epic.mychart.android.library.customobjects.BaseApplication;

/**
 * In edit mode this ListView lets items be dragged to reorder them. A drag starts when the
 * touch lands left of the right edge of the item's
 * {@link epic.mychart.android.library.R.id#ListItem_Draggable} view.
 *
 * In any other situation it has the same behavior as {@link ListView}
 */
public class ReorderableListView extends ListView
{
    private boolean editMode;
    private DragListener dragListener;
    
    /**
     * The distance from the touched item's top edge to the finger. Subtracting it keeps the
     * snapshot under the same point of the item the user grabbed.
     */
    private int dragOffsetY;
    /**
     * The screen y minus the list-local y at the touch. It turns list coordinates into window
     * coordinates for the overlay. For example, touch y 130, item top 100 and raw y 430 give
     * offsets 30 and 300, so the overlay y is 130 - 30 + 300 = 400.
     */
    private int rawOffsetY;
    private ImageView dragImageView;
    
    /**
     * scrollStep is the pixel jump made at once when auto-scroll starts. After scrollDelay of 500
     * ms, the runnable scrolls 20 px every 50 ms.
     */
    private final int scrollStep = 30;
    private final int scrollDelay = 500;
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    private final Handler scrollHandler;
    
    /**
     * A private copy of the latest event for the dragging pointer, kept so scrollRunnable can
     * replay it. The old copy is recycled before each replacement.
     */
    private MotionEvent lastEvent;
    private int pointerIndex;
    /**
     * The adapter position where the drag began, handed to onDrop as the source. lastPosition
     * holds the most recent target and serves as a fallback.
     */
    private int draggedPosition = -1;
    private int lastPosition = 0;
    private int activePointerId = -1;
    
    public ReorderableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scrollHandler = new Handler();
    }
    
    public ReorderableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scrollHandler = new Handler();
    }
    
    public ReorderableListView(Context context)
    {
        super(context);
        scrollHandler = new Handler();
    }
    
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }
    
    public void setOnDragListener(DragListener dragListener)
    {
        this.dragListener = dragListener;
    }
    
    /**
     * @return True if the event was used for dragging
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
       // Outside edit mode, or with no listener set, the list behaves exactly like a plain
       // ListView.
       if (!editMode || dragListener == null)
       {
           return super.onTouchEvent(ev);
       }
        
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A new drag can start only while no other pointer is already dragging.
                if (activePointerId < 0)
                {
                    for (int i = 0; i < ev.getPointerCount(); i++)
                    {
                        final int cx = Math.round(ev.getX(i));
                        final int cy = Math.round(ev.getY(i));
                        int pos = pointToPosition(cx, cy);
                        draggedPosition = pos;
                        lastPosition = pos;
                        if (pos != AdapterView.INVALID_POSITION)
                        {
                            // Converts the adapter position into a child index, because getChildAt
                            // counts only the visible children.
                            View draggableItemView = getChildAt(draggedPosition - getFirstVisiblePosition());
                            int closeLeftPosition = draggableItemView.findViewById(R.id.ListItem_Draggable).getRight();
                            // A drag starts only when the touch is left of the handle view's right
                            // edge, with 5 px of slack.
                            if (cx < closeLeftPosition + 5)
                            {
                                if (lastEvent != null)
                                {
                                    lastEvent.recycle();
                                }
                                // Stores a copy because the framework reuses MotionEvent objects
                                // after dispatch.
                                lastEvent = MotionEvent.obtain(ev);
                                pointerIndex = i;
                                startDrag(i, ev, draggableItemView);
                                // startDrag leaves activePointerId negative if the listener
                                // refuses the drag. In that case the loop goes on to the other
                                // pointers, and the event falls through to the ListView.
                                if (activePointerId >= 0)
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Extra fingers touching down never start a second drag.
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Looks up the active pointer by ID on every move, because a pointer's index can
                // change between events.
                for (int i = 0; i < ev.getPointerCount(); i++)
                {
                    if (ev.getPointerId(i) == activePointerId)
                    {
                        if (lastEvent != null)
                        {
                            lastEvent.recycle();
                        }
                        lastEvent = MotionEvent.obtain(ev);
                        pointerIndex = i;
                        dragTo(i, ev, false);
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                final int upIndex = ev.getActionIndex();
                // Only lifting the dragging finger ends the drag. Other fingers can lift freely.
                if (ev.getPointerId(upIndex) == activePointerId)
                {
                    if (lastEvent != null)
                    {
                        lastEvent.recycle();
                    }
                    lastEvent = null;
                    pointerIndex = -1;
                    endDrag(upIndex, ev);
                    return true;
                }
                break;
            }
            // A cancel is handled like a release, so the item still drops at the event's
            // coordinates.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                for (int i = 0; i < ev.getPointerCount(); i++)
                {
                    if (ev.getPointerId(i) == activePointerId)
                    {
                        if (lastEvent != null)
                        {
                            lastEvent.recycle();
                        }
                        lastEvent = null;
                        pointerIndex = -1;
                        endDrag(i, ev);
                        return true;
                    }
                }
                break;
            }
        }
        
        // Events not used for dragging reach the ListView, so ordinary scrolling and clicks keep
        // working in edit mode.
        return super.onTouchEvent(ev);
    }
    
    private void startDrag(int index, MotionEvent ev, View view)
    {
        // The listener can refuse a drag for a given position, in which case nothing changes.
        if (view != null && dragListener.canDrag(draggedPosition))
        {
            dragOffsetY = Math.round(ev.getY(index)) - view.getTop();
            rawOffsetY = Math.round(ev.getRawY() - ev.getY(index));

            // need to keep track of this pointer's ID
            // for future moves
            final int pointerId = ev.getPointerId(0);
            activePointerId = pointerId;
            
            // The snapshot is copied with createBitmap so that it still exists after the drawing
            // cache is turned off.
            view.setDrawingCacheEnabled(true);
            // The real row is hidden while its floating copy is shown. endDrag makes it visible
            // again.
            view.setVisibility(View.INVISIBLE);
            
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.gravity = Gravity.TOP;
            windowParams.x = 0;
            windowParams.y = Math.round(ev.getY()) - dragOffsetY + rawOffsetY;
            
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.format = PixelFormat.TRANSLUCENT;
            // The overlay takes no touch or focus, so the gesture keeps reaching this list. Laying
            // it out in screen space is what makes the raw-coordinate y work.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            
            Context context = getContext();
            dragImageView = new ImageView(context);
            dragImageView.setImageBitmap(bitmap);
            // Alpha 192 out of 255 makes the dragged copy about three quarters opaque.
            dragImageView.setImageAlpha(192);
            
            WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.addView(dragImageView, windowParams);
            
            dragTo(0, ev, false);
        }
    }
    
    private void dragTo(int index, MotionEvent ev, boolean fromScrollHandler)
    {
        // The guards stop a late scrollRunnable call from acting after endDrag, which clears the
        // overlay, lastEvent and the pointer index.
        if (dragImageView != null && activePointerId >= 0 && ev != null && index >= 0)
        {
            WindowManager.LayoutParams layout = (WindowManager.LayoutParams)dragImageView.getLayoutParams();
            layout.x = 0;
            layout.y = Math.round(ev.getY(index)) - dragOffsetY + rawOffsetY;
            WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(dragImageView, layout);
            
            int position = pointToDragPosition(index, ev);
            if (position != AdapterView.INVALID_POSITION)
            {
                dragListener.onDragPositionChanged(position);
            }
            // Replays from scrollRunnable leave the scroll direction alone, so only real finger
            // moves can start, switch or stop auto-scroll.
            if (!fromScrollHandler)
            {
                // The top and bottom fifths are the scroll zones. For a list 1000 px tall, y below
                // 200 scrolls up and y above 800 scrolls down.
                if (ev.getY(index) < getHeight() / 5)
                {
                    scrollUp();
                }
                else if (ev.getY(index) > getHeight() * 4 / 5)
                {
                    scrollDown();
                }
                else
                {
                    stopScroll();
                }
            }
        }
    }
    
    private void endDrag(int index, MotionEvent ev)
    {
        // Stops auto-scroll first, so the runnable cannot replay an event after the drop.
        stopScroll();
        if (dragImageView != null)
        {
            // The hidden row is found from the last target's child index, not from the start
            // position.
            int lastVisiblePosition = lastPosition - getFirstVisiblePosition();
            View draggedView = getChildAt(lastVisiblePosition);
            // When the target is child 0 and that child is already visible, the hidden row is
            // taken to be the next child.
            if (lastVisiblePosition == 0 && draggedView.getVisibility() == View.VISIBLE)
            {
                draggedView = getChildAt(1); // The first child is still visible, so use the next one
            }
            if (draggedView != null)
            {
                draggedView.setVisibility(View.VISIBLE);
            }
            // Computes the drop target before lastPosition is reset, because pointToDragPosition
            // both reads and updates it.
            int position = pointToDragPosition(index, ev);
            lastPosition = 0;
            if (position != AdapterView.INVALID_POSITION)
            {
                dragListener.onDrop(draggedPosition, position);
            }
            dragImageView.setVisibility(View.GONE);
            dragImageView.setImageBitmap(null);
            
            WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            // Removes the overlay from the window and clears the reference, which turns later
            // dragTo calls into no-ops.
            mWindowManager.removeView(dragImageView);
            
            dragImageView = null;
        }
        // Reset even when there was no overlay, so the next ACTION_DOWN can start a drag.
        activePointerId = -1;
    }
    
    private int pointToDragPosition(int index, MotionEvent ev)
    {
        int x = Math.round(ev.getX(index));
        int y = Math.round(ev.getY(index));
        
        int position = pointToPosition(x, y);
        // The point falls on no row, for example above or below the list or on a divider, so a
        // nearby position is chosen instead.
        if (position == ListView.INVALID_POSITION)
        {
            if (y <= 0)
            {
                position = getFirstVisiblePosition();
            }
            else if (y >= getHeight())
            {
                position = getLastVisiblePosition();
            }
            else
            {
                // Tries 2 px higher to land on the row above a divider. If that also fails, it
                // falls back to the last known target.
                position = pointToPosition(x, y - 2);
                if (position == ListView.INVALID_POSITION && lastPosition >= 0)
                {
                    position = lastPosition;
                }
            }
        }
        
        // Prevent drag position to first item for branded app
        if (BaseApplication.isBrandedApp() && position == 0)
        {
            position = 1;
        }
        
        // Stored so the fallbacks above and endDrag can use it.
        lastPosition = position;
        
        return position;
    }
    
    private void scrollUp()
    {
        // Changing direction first clears the old direction's state and any pending runnable.
        if (scrollingDown)
        {
            stopScroll();
        }
        if (!scrollingUp)
        {
            scrollingUp = true;
            scrollingDown = false;
            // Removes any pending run before posting, so at most one scrollRunnable is queued.
            scrollHandler.removeCallbacks(scrollRunnable);
            scrollHandler.postDelayed(scrollRunnable, scrollDelay);
            // Jumps scrollStep pixels right away. The repeating smaller steps begin after
            // scrollDelay.
            scrollListByStep(-scrollStep);
        }
    }
    
    private void scrollDown()
    {
        if (scrollingUp)
        {
            stopScroll();
        }
        if (!scrollingDown)
        {
            scrollingDown = true;
            scrollingUp = false;
            scrollHandler.removeCallbacks(scrollRunnable);
            scrollHandler.postDelayed(scrollRunnable, scrollDelay);
            scrollListByStep(scrollStep);
        }
    }
    
    private void stopScroll()
    {
        scrollingUp = false;
        scrollingDown = false;
        scrollHandler.removeCallbacks(scrollRunnable);
    }
    
    /**
     * The runnable stops rescheduling itself once scrollListByStep returns false. It replays the
     * stored event so the overlay and the drop target follow the scroll.
     */
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrollingUp)
            {
                // When scrollListByStep returns false, the runnable does not post itself again,
                // and auto-scroll stops until the next scrollUp or scrollDown.
                if (scrollListByStep(-20))
                {
                    // Replays the stored event so the overlay and the target follow the content as
                    // it moves under a still finger.
                    dragTo(pointerIndex, lastEvent, true);
                    scrollHandler.postDelayed(this, scrollDelay / 10);
                }
            }
            else if (scrollingDown)
            {
                if (scrollListByStep(20))
                {
                    dragTo(pointerIndex, lastEvent, true);
                    scrollHandler.postDelayed(this, scrollDelay / 10);
                }
            }
        }
    };
    
    /**
     * @param step The number of pixels to scroll, positive or negative
     * @return True if ListView was scrolled
     */
    private boolean scrollListByStep(int step)
    {
        // Uses the second visible child as the anchor. With fewer than two children there is
        // nothing to scroll against.
        View topView = getChildAt(1);
        if (topView != null)
        {
            // Pins the anchor row step pixels above its current top. For example, top 150 and step
            // 30 put it at 120, so a positive step moves the content up.
            setSelectionFromTop(getFirstVisiblePosition() + 1, topView.getTop() - step);
            return true;
        }
        return false;
    }
}
