/*
 * A padded vertical row whose children are recreated on every setDetails call. It holds an
 * optional title, then the main text as a TextView or, when isHtml is set, an
 * InlineWebViewContainer, then an optional secondary detail line. setNarrative is the form without
 * a title or detail.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * A detail row: an optional title, the text (plain or HTML) and an optional secondary line.
 */
public class TestResultDetailItemRow extends LinearLayout {

    public TestResultDetailItemRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);
    }

    public void setNarrative(String text, boolean isHtml) {
        setDetails(text, isHtml, null, null);
    }

    public void setDetails(String text, boolean isHtml, String title, String detail) {
        // Clearing first makes a repeated call replace the row's content rather than append to it.
        removeAllViews();
        // For example, a title and a plain text with a null detail give two body-styled TextViews.
        // A null title and a null detail give one.
        if (!StringUtils.isNullOrEmpty(title)) {
            addText(title, R.style.WP_Text_Body);
        }
        // In the HTML branch the web container is added whatever the text. Only plain text is
        // dropped when it is null or empty.
        if (isHtml) {
            InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
            addView(webViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webViewContainer.loadHtml(text);
        } else if (!StringUtils.isNullOrEmpty(text)) {
            addText(text, R.style.WP_Text_Body);
        }
        // The detail line uses the secondary style so it reads as subordinate to the main text.
        if (!StringUtils.isNullOrEmpty(detail)) {
            addText(detail, R.style.WP_Text_Subhead_Secondary);
        }
    }

    private void addText(CharSequence text, int style) {
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(style);
        textView.setText(text);
        addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
