package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

/**
 * The row of quick links (the organization's shortcuts for the selected person) under the home
 * page header. A tap opens the feature through the quick link listener.
 */
public class QuickLinksView extends FrameLayout {

    private final LinearLayout itemContainer;
    @Nullable
    private MenusLiveModel menusModel;
    @Nullable
    private IPEPerson selectedPerson;
    @Nullable
    private QuickLinkListener listener;
    @Nullable
    private RecyclerView feedRecyclerView;

    public QuickLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(itemContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the quick links that the menus model holds for the selected person.
     */
    public void bindMenus(Context context, UserContext userContext, MenusLiveModel menusModel) {
        this.menusModel = menusModel;
        refreshLayout(false);
    }

    public void setQuickLinksListener(QuickLinkListener listener) {
        this.listener = listener;
    }

    public void setSelectedPerson(IPEPerson person) {
        selectedPerson = person;
        refreshLayout(false);
    }

    /**
     * The feed below; its first card is read after the last quick link by screen readers.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        feedRecyclerView = recyclerView;
    }

    /**
     * The quick links grow from (pivotX, labelBottom), below the header labels.
     */
    public void setAnimationPivot(int labelBottom, int pivotX, int size) {
        // The row stands below the labels, which the header shows at the top of this view.
        ((LayoutParams) itemContainer.getLayoutParams()).topMargin = labelBottom;
        itemContainer.requestLayout();
        setPivotX(pivotX);
        setPivotY(labelBottom + size / 2f);
    }

    /**
     * Fades and scales the quick links in or out.
     */
    public void animateVisibility(boolean visible, int duration) {
        animate().cancel();
        if (visible) {
            setVisibility(VISIBLE);
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).withEndAction(null).start();
        } else {
            animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(duration).withEndAction(() -> setVisibility(INVISIBLE)).start();
        }
    }

    /**
     * The quick links fade as the header collapses (progress 0 to 1).
     */
    public void setCollapseProgress(float progress) {
        setAlpha(Math.max(0f, 1f - progress));
    }

    /**
     * Rebuilds the quick links from the menus model.
     *
     * @param animate whether they fade in afresh
     */
    public void refreshLayout(boolean animate) {
        itemContainer.removeAllViews();
        if (menusModel == null || selectedPerson == null) {
            return;
        }
        MenuItem[] quickLinks = menusModel.getQuickLinks(selectedPerson.getIdentifier());
        if (quickLinks == null) {
            return;
        }
        Context context = getContext();
        HomePageDimens.ItemLayout layout = HomePageDimens.computeQuicklinkLayout(context, getMeasuredWidth(), quickLinks.length);
        int iconSize = HomePageDimens.getNavIconSize(context);
        for (int i = 0; i < quickLinks.length; i++) {
            MenuItem item = quickLinks[i];
            LinearLayout link = new LinearLayout(context);
            link.setOrientation(LinearLayout.VERTICAL);
            link.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageLoaderImageView icon = new ImageLoaderImageView(context);
            IImageDataSource iconSource = item.getIcon(context);
            icon.loadImage(iconSource, null, null, null, null);
            link.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            MyChartTextView label = new MyChartTextView(context);
            label.setText(item.getDisplayText());
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, HomePageDimens.getQuicklinkTextSize(context));
            link.addView(label);
            link.setContentDescription(item.getDisplayText());
            link.setOnClickListener(view -> {
                if (listener != null) {
                    listener.openMenuAction(view.getContext(), selectedPerson, item);
                }
            });
            if (i == quickLinks.length - 1) {
                link.setTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
            }
            int width = layout.getWidth() > 0 ? (int) layout.getWidth() : LayoutParams.WRAP_CONTENT;
            itemContainer.addView(link, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
        }
        if (animate) {
            setAlpha(0f);
            animateVisibility(true, 300);
        }
    }
}
