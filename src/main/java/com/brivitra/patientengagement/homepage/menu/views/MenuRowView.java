/*
 * Renders one menu entry from a MenuRowData: a title, an optional subtext, an optional icon tinted
 * with the person's color, and a trailing spacer. The child views are looked up on the first bind
 * and cached, so the same row can be bound again with different data.
 */
package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * A view representing a single menu row.
 */
public class MenuRowView extends LinearLayout {
    /**
     * Cached child views. They stay null until the first bind, which fills them from the inflated
     * layout.
     */
    private MyChartTextView titleView;
    private ImageLoaderImageView iconView;
    private MyChartTextView subtextView;
    private View spacerView;

    public MenuRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initializes the views.
     */
    private void initViews() {
        // These lookups need the row's layout to be inflated already and to contain these ids;
        // otherwise the fields stay null and bind fails.
        titleView = findViewById(R.id.wp_menu_row_text);
        iconView = findViewById(R.id.wp_menu_row_image);
        spacerView = findViewById(R.id.wp_menu_row_spacer);
        subtextView = findViewById(R.id.wp_menu_row_subtext);
    }

    /**
     * Binds a view
     * @param data The MenuRowData object this row should be bound to.
     * @param isLastMenuItem Boolean representing whether the item being bound is the last MenuRowData in a particular section.
     */
    public void bind(MenuRowData data, boolean isLastMenuItem, final IPEPerson person) {
        // titleView doubles as the "already initialized" flag, so the lookups run only once per
        // row instance.
        if (titleView == null) {
            initViews();
        }


        titleView.setText(data.getDisplayText());

        // A null or empty subtext hides the view with GONE, so it takes no space. A rebind with a
        // subtext makes it visible again.
        if (StringUtils.isNullOrEmpty(data.getSubDisplayText())) {
            subtextView.setVisibility(GONE);
        } else {
            subtextView.setVisibility(VISIBLE);
            subtextView.setText(data.getSubDisplayText());
        }

        IImageDataSource dataSource = data.getIcon(iconView.getContext());
        if (dataSource == null) {
            // INVISIBLE keeps the icon's space, so titles stay aligned between rows with and
            // without an icon.
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setVisibility(VISIBLE);
            iconView.loadImage(dataSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                @Override
                public Drawable processImage(BitmapDrawable originalDrawable) {
                    // The loaded bitmap is tinted in place with the person's color and returned as
                    // the displayed drawable.
                    UiUtil.tintDrawable(originalDrawable, person.getColor(getContext()));
                    return originalDrawable;
                }
            });
        }

        // The spacer separates rows, so it is removed after the last item of a section.
        spacerView.setVisibility(isLastMenuItem ? GONE : VISIBLE);
    }

    /**
     * Data a row needs to bind, plus the matched description and the feature the entry stands for.
     */
    public interface MenuRowData {
        CharSequence getDisplayText();
        CharSequence getSubDisplayText();
        IImageDataSource getIcon(Context context);
        String getMatchedDescription();
        MenuFeature getFeature();
    }
}
