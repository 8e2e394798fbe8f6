package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;

import java.io.Serializable;

/**
 * A banner telling the user how the refresh of information from other organizations (community
 * data sources) is going: a spinner while it runs, then whether it succeeded.
 */
public class CommunityDataSourceRefreshView extends LinearLayout {

    /**
     * Where the community data refresh stands.
     */
    public enum CommunityDataRefreshStatus {
        /** The refresh is running. */
        LOADING,
        /** Every data source was refreshed. */
        SUCCESS,
        /** At least one data source could not be refreshed. */
        FAILED
    }

    /**
     * The refresh state carried to the banner, for example in a broadcast.
     */
    public static class CommunityDataRefreshInfo implements Serializable {
        private final CommunityDataRefreshStatus status;

        public CommunityDataRefreshInfo(@NonNull CommunityDataRefreshStatus status) {
            this.status = status;
        }

        @NonNull
        public CommunityDataRefreshStatus getStatus() {
            return status;
        }
    }

    private final android.widget.ProgressBar spinner;
    private final MyChartTextView message;

    public CommunityDataSourceRefreshView(@NonNull Context context) {
        this(context, null);
    }

    public CommunityDataSourceRefreshView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_padding);
        setPadding(padding * 2, padding, padding * 2, padding);
        setBackgroundColor(PEThemeProvider.getTheme().getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));

        spinner = new android.widget.ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        message = new MyChartTextView(context);
        message.setFontRamp(FontRamp.Body);
        message.setPadding(padding, 0, 0, 0);
        addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setVisibility(GONE);
    }

    /**
     * Shows the banner for the given refresh state, or hides it for null.
     */
    public void setInfo(@Nullable CommunityDataRefreshInfo info) {
        if (info == null) {
            setVisibility(GONE);
            return;
        }
        spinner.setVisibility(info.getStatus() == CommunityDataRefreshStatus.LOADING ? View.VISIBLE : View.GONE);
        switch (info.getStatus()) {
            case LOADING:
                message.setText(R.string.wp_community_refresh_loading);
                break;
            case SUCCESS:
                message.setText(R.string.wp_community_refresh_success);
                break;
            case FAILED:
            default:
                message.setText(R.string.wp_community_refresh_failed);
                break;
        }
        setVisibility(VISIBLE);
    }
}
