/*
 * A padded frame holding one full-width button with the ask-a-question label, tinted with the
 * current theme's tint color. The owner supplies the click behavior through
 * setOnActionClickListener.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * The button that asks the care team a question about the result.
 */
public class TestResultDetailItemAction extends FrameLayout {

    private final Button actionButton;

    public TestResultDetailItemAction(Context context) {
        super(context);
        // The general margin dimension is read as a float, truncated to whole pixels and used on
        // all four sides.
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);
        actionButton = new Button(context);
        actionButton.setText(R.string.wp_testdetail_askquestion);
        actionButton.setTextColor(ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        addView(actionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnActionClickListener(OnClickListener listener) {
        // Only the inner button gets the listener, so taps on the frame's padding do nothing.
        actionButton.setOnClickListener(listener);
    }
}
