package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

/** A button that can look disabled while still taking clicks (WPButton's pseudo-enabled state). */
public class CustomButton extends WPButton {
    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
