/*
 * A button that adds a custom pseudo-enabled drawable state and also rewrites the standard enabled
 * state to match. The state counts as enabled only when both pseudoEnabled and isEnabled() are
 * true. In that case the drawable state holds state_pseudoenabled and state_enabled; otherwise it
 * holds their negatives. Because the framework keeps responding to isEnabled(), the button can
 * look disabled while it still accepts clicks.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

import java.util.Arrays;

public class WPButton extends AppCompatButton
{
    private static final int[] pseudoEnabledState = new int[] {R.attr.state_pseudoenabled};
    /**
     * The negative form marks the pseudo-enabled state as absent, as the negative entries in a
     * state list do.
     */
    private static final int[] pseudoDisabledState = new int[] {-R.attr.state_pseudoenabled};
    
    private boolean pseudoEnabled = true;
    
    public WPButton(Context context)
    {
        super(context);
    }
    
    public WPButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public WPButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    
    public void setPseudoEnabled(boolean enable)
    {
        pseudoEnabled = enable;
        // Makes the framework call onCreateDrawableState again, so the new flag shows up in the
        // drawables.
        this.refreshDrawableState();
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Asks for one extra slot so that mergeDrawableStates has room for the custom state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        
        int state;
        if (pseudoEnabled && this.isEnabled())
        {
            mergeDrawableStates(drawableState, pseudoEnabledState);
            state = android.R.attr.state_enabled;
        }
        else
        {
            mergeDrawableStates(drawableState, pseudoDisabledState);
            // When pseudo-disabled, the enabled state is also reported as negative. For example, a
            // button that is enabled but pseudo-disabled has its state_enabled entry replaced with
            // -state_enabled, so selectors style it as disabled.
            state = -android.R.attr.state_enabled;
        }
        
        // Make sure there is only one of the states we added
        int negativeState = -state;
        boolean foundState = false;
        
        // Replaces the opposite entry in place, or stops at an existing matching one, so the array
        // ends up with exactly one of the two.
        for (int i = 0; i < drawableState.length; i++)
        {
            if (drawableState[i] == negativeState)
            {
                drawableState[i] = state;
                foundState = true;
                break;
            }
            
            if (drawableState[i] == state)
            {
                foundState = true;
                break;
            }
        }
        
        // If neither entry is present, the array is copied with one extra slot to make room for
        // the state.
        if (!foundState)
        {
            int[] tempState = drawableState;
            drawableState = Arrays.copyOf(tempState, tempState.length + 1);
            drawableState[drawableState.length - 1] = state;
        }
        
        return drawableState;
    }
}
