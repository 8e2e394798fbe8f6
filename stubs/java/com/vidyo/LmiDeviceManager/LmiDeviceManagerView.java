/*
 * Stand-in for LmiDeviceManagerView of the Vidyo client SDK (vendor code that no registry serves):
 * only the members the app calls. It renders no video: it is a plain view that never calls back
 * its Callback (no frames, touches or resizes come from it), so a visit shows no picture.
 */
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LmiDeviceManagerView extends View
{
    /** What the SDK's view reports to its host while it renders. */
    public interface Callback
    {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewTouchEvent(int x, int y, int index, int action);
    }

    public LmiDeviceManagerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Nothing renders, so there is nothing to resume. */
    public void onResume()
    {
    }

    /** Nothing renders, so there is nothing to pause. */
    public void onPause()
    {
    }
}
