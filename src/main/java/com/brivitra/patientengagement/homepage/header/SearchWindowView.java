package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;

import com.brivitra.patientengagement.homepage.R;

/**
 * The panel that holds the menu search results (a web view fragment in the container
 * wp_search_webview_container), with a loading indicator until the results are shown.
 */
public class SearchWindowView extends FrameLayout {

    private final FrameLayout webViewContainer;
    private final ProgressBar loadingOverlay;

    public SearchWindowView(Context context, @ColorInt int backgroundColor) {
        super(context);
        setBackgroundColor(backgroundColor);
        webViewContainer = new FrameLayout(context);
        webViewContainer.setId(R.id.wp_search_webview_container);
        addView(webViewContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingOverlay = new ProgressBar(context);
        addView(loadingOverlay, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void hideLoadingOverlay() {
        loadingOverlay.setVisibility(GONE);
    }

    /**
     * Keeps the results clear of the navigation bar.
     */
    public void setBottomMargin(int bottomMargin) {
        LayoutParams params = (LayoutParams) webViewContainer.getLayoutParams();
        params.bottomMargin = bottomMargin;
        webViewContainer.setLayoutParams(params);
    }
}
