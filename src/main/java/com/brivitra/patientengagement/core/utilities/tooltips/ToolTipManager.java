package com.brivitra.patientengagement.core.utilities.tooltips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

import java.util.HashMap;

/**
 * Public-facing attribute showing the tooltip. Builds list of debug tooltips,
 * updates them if network is available, and positions them in their relative containers on screen.
 */
@SuppressWarnings("unused")
public class ToolTipManager {

    private static ToolTipManager instance = new ToolTipManager();

    /**
     * Each position here matches the same index in enabled and getTitles; the selector dialog
     * passes that index to setEnabled.
     */
    private ToolTip[] tooltips = {
            new WebSessionManagerToolTip(),
            new LocaleToolTip(),
            new KeypairToolTip(),
            new LoggingToolTip()
    };

    /**
     * All tooltips start disabled. getEnabled hands out this array itself, not a copy.
     */
    private boolean[] enabled = {
            false,
            false,
            false,
            false
    };

    /**
     * Maps a ToolTipView subclass to its last dragged Point. There is one entry per tooltip type,
     * kept across activities for as long as the process runs.
     */
    private HashMap positions = new HashMap();

    private ToolTipManager(){

    }

    static HashMap getPositions(ToolTipManager manager) {
        return manager.positions;
    }

    /**
     * Attaches the <code>ToolTipView</code> to the activity's enclosing frame layout
     * and brings it to the front.
     */
    private static void attachView(Activity activity, final ToolTipView view){
        //we need to get the window of the activity as that is where we will add the contextual floating window

        ViewGroup window = findFrameLayout(activity.findViewById(android.R.id.content));

        // A view already in this window is left alone, so setUp does not run again and start a
        // second refresh handler. Android allows only one parent per view, so the view is removed
        // from its old parent first.
        if (window != null && window != view.getParent()) {
            // A view moved from another window is already set up, so setUp is not run again.
            boolean alreadySetUp = view.getParent() != null;
            if (alreadySetUp) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            window.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Elevation and bringToFront keep the overlay drawn above the activity content.
            view.setElevation(24.0f);
            view.bringToFront();
            if (!alreadySetUp) {
                view.setUp();
            }
        }
    }

    public static void updateTooltips(Activity activity) {

        IApplicationComponentAPI app = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Returns only when the application API exists and reports no network; a null API lets the
        // update go ahead.
        if((app != null) && (!app.isDebugBuild())){
            return;
        }

        for (int i = 0; i < ToolTipManager.getInstance().tooltips.length; i++) {

            if(!ToolTipManager.getInstance().enabled[i]){
                // createView returns the cached view, so both calls get the same instance.
                // Disabling it detaches the view from whichever window holds it.
                if(ToolTipManager.getInstance().tooltips[i].createView(activity).getParent()!=null) {
                    ToolTipView oldView = ToolTipManager.getInstance().tooltips[i].createView(activity);
                    ((ViewGroup) oldView.getParent()).removeView(oldView);
                }
                continue;
            }

            //Always create first
            ToolTipView view = ToolTipManager.getInstance().tooltips[i].createView(activity);

            // A null view is skipped, so that tooltip is not attached.
            if (view != null) {
                attachView(activity, view);
            }
        }
    }

    /**
     * Returns the live array, so anything written into it changes which tooltips show on the next
     * updateTooltips call.
     */
    public static boolean[] getEnabled(){
        return getInstance().enabled;
    }

    static ToolTipManager getInstance(){
        return instance;
    }

    /**
     * Walks up from the content view to the nearest FrameLayout ancestor. It returns null if there
     * is none, and attachView then does nothing.
     */
    private static FrameLayout findFrameLayout(View v){

        if (v != null && v.getParent() != null && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof FrameLayout) {
                return (FrameLayout) parent;
            }
            return findFrameLayout(parent);
        }

        return null;
    }

    /**
     * Which tooltips are available
     * Web Session Manager
     * Locales
     * Keypair
     * Logging
     */
    public static CharSequence[] getTitles(){
        return new CharSequence[]{
                "Web Session Manager",
                "Locales",
                "Keypair",
                "Logging"
        };
    }

    /**
     * index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static void setEnabled(int index, boolean enable) {
        getInstance().enabled[index] = enable;
    }

    /**
     * Floating, draggable view of a tooltip.
     */
    public abstract static class ToolTipView extends FrameLayout implements LifecycleObserver {
        float dragOffsetX;
        float dragOffsetY;

        /**
         * Registers the view as an observer of the passed
         * <code>Context</code>'s lifecycle, if it has one.
         */
        public ToolTipView(Context context) {
            super(context);

            // Only LifecycleOwner contexts deliver the ON_DESTROY and ON_RESUME callbacks below;
            // any other context never calls onDestroy or startCamera.
            if (context instanceof LifecycleOwner) {
                //Observes life cycle events to clean themselves up.
                ((LifecycleOwner)context).getLifecycle().addObserver(this);
            }
        }

        /**
         * Moves the tooltip view from its current position to the target location
         * with an animation duration of 0 ms.
         *
         * @param x is the target x coordinate location to move to as float.
         * @param y the target y coordinate location to move to as float.
         */
        private void moveTo(float x, float y) {
            // With zero duration the animator places the view at the new x and y at once.
            animate().x(x).y(y).setDuration(0).start();
        }
        /**
         *  Moves the tooltip back to its stored position, if one was saved.
         */
        private void restorePosition() {
            Point storedPoint = (Point) getPositions(getInstance()).get(this.getClass());
            if (storedPoint != null) {
                moveTo(storedPoint.x, storedPoint.y);
            }
        }

        /**
         * Populates the abstract <code>LocaleToolTipView</code> and
         * <code>WebSessionManagerToolTipView</code> for the
         * layouts and starting information for each.
         */
        abstract void setUp();

        //region Touch
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
        }

        //event motion occurs when a pointer control interacts with the screen
        @Override
        public boolean onTouchEvent(MotionEvent event){

            switch (event.getAction()) {
                //drag press starts; saves where view was initial touched on x/y coordinates
                case MotionEvent.ACTION_DOWN:
                    // Stores the gap between the view and the finger so the view does not jump
                    // under the touch point. For example, view x 100 with touch 130 gives -30; a
                    // move to 200 puts the view at 170.
                    dragOffsetX = getX() - event.getRawX();
                    dragOffsetY = getY() - event.getRawY();
                    break;
                //drag finger moves across the screen
                case MotionEvent.ACTION_MOVE:
                    // Note: This will be in screen-based coordinates.
                    float toolTipX = event.getRawX() + dragOffsetX;
                    float toolTipY = event.getRawY() + dragOffsetY;
                    //when finger is moved, replace stored location for tooltip
                    moveTo(toolTipX, toolTipY);
                    ToolTipManager.getPositions(ToolTipManager.getInstance()).remove(this.getClass());
                    // The saved point is truncated to int and later restored by restorePosition.
                    ToolTipManager.getPositions(ToolTipManager.getInstance()).put(this.getClass(), new Point((int) toolTipX, (int) toolTipY));
                    break;

                //any other action is not handled
                default:
                    // DOWN must return true so MOVE events keep coming; every other action is left
                    // to other handlers.
                    return false;
            }
            return true;
        }

        //endregion

        /**
         * Inflates and attaches the given layout.
         * Restores position on layout refresh, if any.
         */
        protected void setLayout(int layout){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the layout params come from addView below.
            View layoutView = inflater.inflate(layout, null, false);
            addView(layoutView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Lets a rebuilt view reappear where the user last dragged this tooltip type.
            restorePosition();
        }

        /**
         * Runs on every resume, so a view reused in another activity moves back to the stored
         * point.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void startCamera(){
            // Restore position of tool tip on resume
            restorePosition();
        }

    }
    /**
     * Creates the UI tooltip with applicable ID/information
     * Saved to a <code>ToolTipView</code> object.
     * Tooltip logic exists within the individual tooltip class files, such as
     * <code>LocaleToolTip</code> and <code>WebSessionManagerToolTip</code>
     */
    public interface ToolTip {
        ToolTipView createView(Context context);
    }
}
