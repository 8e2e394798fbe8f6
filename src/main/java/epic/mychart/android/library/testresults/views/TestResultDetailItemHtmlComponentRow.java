/*
 * A padded vertical row that is rebuilt on every set call. It holds a title in the secondary style
 * followed by the value, either as a body TextView or, for HTML, as an InlineWebViewContainer.
 * setTitleAndValue is the plain-text form.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * A titled row below an HTML component: its range or its comments.
 */
public class TestResultDetailItemHtmlComponentRow extends LinearLayout {

    public TestResultDetailItemHtmlComponentRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        // There is no top padding, so the row sits directly under the content above it. Bottom
        // padding separates it from what follows.
        setPadding(padding, 0, padding, padding);
    }

    public void setTitleAndValue(String title, String value) {
        setTitleAndText(title, value, false);
    }

    public void setTitleAndText(String title, String text, boolean isHtml) {
        // Clearing first makes a repeated call replace the title and value instead of stacking
        // more views.
        removeAllViews();
        TextView titleView = new TextView(getContext());
        titleView.setTextAppearance(R.style.WP_Text_Subhead_Secondary);
        titleView.setText(title);
        addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With isHtml true the text is handed to the web container as markup. setTitleAndValue
        // always passes false.
        if (isHtml) {
            InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
            addView(webViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webViewContainer.loadHtml(text);
        } else {
            TextView textView = new TextView(getContext());
            textView.setTextAppearance(R.style.WP_Text_Body);
            textView.setText(text);
            addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
