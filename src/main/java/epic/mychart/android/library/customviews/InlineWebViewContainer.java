package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A frame that shows a piece of HTML inline, sized to its content (for HTML inside a card or a
 * list rather than a full web page).
 */
public class InlineWebViewContainer extends FrameLayout {
    private final WebView webView;

    public InlineWebViewContainer(Context context) {
        this(context, null);
    }

    public InlineWebViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A null text shows nothing. */
    public void loadHtml(String html) {
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
