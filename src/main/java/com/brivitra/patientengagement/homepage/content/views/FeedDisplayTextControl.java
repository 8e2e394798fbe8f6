package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.CareEverywhereInformation;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * View containing display text and icons for feed items.
 */
public class FeedDisplayTextControl extends LinearLayout {

    /**
     * Basic supported card styles
     */
    public enum CardStyle {

        // No background
        NEUTRAL,

        // Positive background color
        SUCCESS,

        // Warning background color
        WARNING

    }

    /**
     * These view fields stay null until bindFeedItem runs bindViews. Calling the public setters
     * before that fails on a null view.
     */
    private MyChartTextView displayTextView;
    private MyChartTextView subtextView;
    private ImageLoaderImageView feedIconView;
    private ImageView topRightView;
    private View feedIconContainer;
    private ImageLoaderImageView subIconView;

    /**
     * Constructor for FeedDisplayTextControl
     * @param context
     * @param attrs
     */
    public FeedDisplayTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the image of the primary icon in the feed to the given image datasource.
     * @param imageDataSource Image to set the primary icon to.
     */
    public void setFeedIconImageView(IImageDataSource imageDataSource) {
        // Null clears the image and hides both the icon and its container, so no empty icon space
        // is left.
        if (imageDataSource == null) {
            this.feedIconView.setImage((Drawable) null);
            this.feedIconView.setVisibility(GONE);
            feedIconContainer.setVisibility(GONE);
        } else {
            this.feedIconView.loadImage(imageDataSource, null, null, null, null);
            this.feedIconView.setVisibility(VISIBLE);
            feedIconContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Constructor for FeedDisplayTextControl
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public FeedDisplayTextControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the image of the primary icon in the feed to the given drawable.
     * @param drawable Drawable to set the primary icon to.
     */
    public void setFeedIconImageView(Drawable drawable){
        if(drawable == null){
            this.feedIconView.setImage((Drawable) null);
            this.feedIconView.setVisibility(GONE);
            feedIconContainer.setVisibility(GONE);
        } else {
            this.feedIconView.setImage(drawable);
            this.feedIconView.setVisibility(VISIBLE);
            feedIconContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Hide the top right view.
     */
    private void hideTopRight() {
        // The listener is cleared too, so a hidden icon holds no old click handler.
        topRightView.setVisibility(GONE);
        topRightView.setOnClickListener(null);
    }

    /**
     * Show the care everywhere info.
     * @param ceInfo The care everywhere information.
     * @param v The view clicked.
     */
    private void showCareEverywhereInfo(CareEverywhereInformation ceInfo, View v) {
        PEOrganizationInfo orgInfo = new PEOrganizationInfo(ceInfo);
        showOrganizationInfo(v.getContext(), orgInfo);
    }

    /**
     * Set the given display text on the view holder. If null, hide the display text view. Use the given family
     * to decide which font to use.
     * @param displayString The text to display. If empty or null, the display text view will be hidden
     * @param fontRamp the font to use for formatting, or FontRamp.Body if null
     */
    private void applyDisplayText(String displayString, FontRamp fontRamp) {
        // Null falls back to Body. The ramp is applied even when the text ends up hidden.
        if (fontRamp == null) {
            fontRamp = FontRamp.Body;
        }
        displayTextView.setFontRamp(fontRamp);

        //Hide the display text view if there is no string to display
        if (StringUtils.isNullOrEmpty(displayString)) {
            // The text is cleared as well as hidden, so getDisplayStringTextView never exposes the
            // previous item's text.
            this.displayTextView.setText("");
            this.displayTextView.setVisibility(GONE);
        } else {
            this.displayTextView.setText(displayString);
            this.displayTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Find the views in the given layout
     */
    private void bindViews() {

        this.displayTextView = findViewById(R.id.wp_feed_display_string);
        this.subtextView = findViewById(R.id.wp_feed_sub_display_string);
        this.feedIconView = findViewById(R.id.wp_feed_icon);
        this.topRightView = findViewById(R.id.wp_feed_top_right);
        this.subIconView = findViewById(R.id.wp_feed_sub_icon);
        this.feedIconContainer = findViewById(R.id.wp_feed_icon_container);
    }

    private void setSubDisplayText(String subtext){
        // hide the subtext view if there is no text to display
        if(StringUtils.isNullOrEmpty(subtext)){
            this.subtextView.setText("");
            this.subtextView.setVisibility(GONE);

        } else {
            this.subtextView.setText(subtext);
            this.subtextView.setVisibility(VISIBLE);

        }
    }

    /**
     * Shows an icon in the top right corner of the feed cell.
     * @param resourceId Resource ID of icon to show.
     * @param listener OnClickListener called when icon is clicked.
     */
    public void showTopRightIcon(int resourceId, OnClickListener listener) {
        topRightView.setVisibility(View.VISIBLE);
        topRightView.setImageResource(resourceId);
        topRightView.setOnClickListener(listener);
    }

    /**
     * Show the org info.
     * @param context context
     * @param orgInfo the organization info.
     */
    public void showOrganizationInfo(Context context,PEOrganizationInfo orgInfo) {
        List<PEOrganizationInfo> sources = new ArrayList<>();
        sources.add(orgInfo);

        String popupTitle = context.getResources().getString(R.string.wp_home_information_from);

        DialogFragment dataSourceFragment =
                H2GDataSourceFragment.newInstance(sources,popupTitle,true,false);

        FragmentManager supportFragmentManager = null;
        // The dialog needs the support fragment manager. With any other kind of context, nothing
        // is shown and no error is raised.
        if(context instanceof FragmentActivity){
            supportFragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
        }
        if (supportFragmentManager != null){
            dataSourceFragment.show(supportFragmentManager, "h2g2_pop_up");
        }
    }

    /**
     * Shows a provided bitmap in a portrait in the top right.
     * @param bitmap Bitmap to show in top-right.
     * @param listener OnClickListener called when view is clicked on.
     */
    public void showTopRightPortrait(Bitmap bitmap, OnClickListener listener) {
        // Generate a default background in case the image cannot be loaded
        int defaultBg = this.getContext().getResources().getColor(R.color.wp_portrait_default_background);
        Drawable drawable = new CircularBitmapDrawable(this.getContext(), bitmap, ' ', defaultBg, 1);

        topRightView.setVisibility(VISIBLE);
        topRightView.setImageDrawable(drawable);
        topRightView.setOnClickListener(listener);
    }

    /**
     * Bind standard feed item information to the display text control.
     * @param feedItem Feed item information to bind.
     */
    public void bindFeedItem(FeedItem feedItem) {
        // Lazily bind views.
        if (this.displayTextView == null) {
            // Binding is keyed on displayTextView alone, so the child views must already be
            // inflated the first time this runs.
            this.bindViews();
        }

        // Set and format display text
        this.setDisplayText(feedItem.getDisplayText());
        //Set the subtext to empty, and set visibility accordingly
        this.setSubDisplayText(null);

        CareEverywhereInformation careEverywhereInformation = feedItem.getCareEverywhereInformation();

        Bitmap payerBitmap = null;
        if (careEverywhereInformation != null && careEverywhereInformation.shouldShowPayerInfo()) {
            byte[] logoData = careEverywhereInformation.getPayerLogoData();
            // Decoded only when payer info is shown. getPayerLogoData must not be null here
            // because its length is read directly. BitmapFactory returns null for undecodable
            // data, so payerBitmap can still be null.
            payerBitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
        }

        // Set primary and secondary icons
        IImageDataSource icon = feedItem.getIcon(getContext());
        // For topic id 99 with payer info, the payer logo replaces the item's own icon, which was
        // fetched anyway.
        if(feedItem.getTopicId() == 99 && careEverywhereInformation != null && careEverywhereInformation.shouldShowPayerInfo()){
            this.setFeedIconImageView(new BitmapDrawable(getResources(),payerBitmap));
        }
        else{
            this.setFeedIconImageView(icon);
        }
        // Must follow the primary icon step. setSubIconImageView checks whether that step left the
        // icon container hidden.
        this.setSubIconImageView(feedItem.getSubicon(getContext()));

        // Show care everywhere top right icon if needed
        if (careEverywhereInformation != null) {
            final PEOrganizationInfo orgInfo = new PEOrganizationInfo(careEverywhereInformation);
            final Bitmap final_payerBitmap = payerBitmap;
            OnClickListener onTopRightClick = new OnClickListener() {
                public void onClick(View v) {
                    showCareEverywhereInfo(careEverywhereInformation, v);
                }
            };

            // With org logos enabled, topic 99 never shows a top-right view. Other topics show the
            // payer bitmap or the organization portrait.
            if(ImageLoader.isOrgLogoEnabled(ContextProvider.getInstance().getOrganizationContext())) {
                if(feedItem.getTopicId() == 99) {
                    hideTopRight();
                } else {
                    if(careEverywhereInformation.shouldShowPayerInfo()){
                        showTopRightPortrait(final_payerBitmap, onTopRightClick);
                    } else {
                        // Resource 0 clears the old image before the portrait is loaded into
                        // topRightView. The click listener stays attached.
                        showTopRightIcon(0, onTopRightClick);
                        ImageLoader.loadPortraitInto(this.getContext(), orgInfo, this.topRightView);
                    }
                }
            } else {
                // Without org logos, every item with care-everywhere info gets the same gray icon.
                showTopRightIcon(R.drawable.care_everywhere_gray, onTopRightClick);
            }
        } else {
            // No care-everywhere info means no top-right view and no click handler.
            hideTopRight();
        }
    }

    /**
     * Returns the text view displaying the text for this feed.
     * @return The text view within this feed which displays text
     */
    public MyChartTextView getDisplayStringTextView() {
        return displayTextView;
    }

    /**
     * Returns the subtext view displaying the text for this feed.
     * @return The subtext view within this feed which displays text
     */
    public MyChartTextView getSubtextTextView() {
        return subtextView;
    }

    /**
     * Returns the image shown in the top right portion of this view.
     * @return Drawable shown in top right.
     */
    public Drawable getTopRightDrawable() {
        return topRightView.getDrawable();
    }

    /**
     * Sets the title and subtext for this text control
     * @param title Title text to display on the top.
     * @param subText Subtext to display on the bottom.
     */
    public void setTitleAndSubtext(String title, String subText) {
        applyDisplayText(title, FontRamp.H4);
        setSubDisplayText(subText);
    }

    /**
     * Set the given display text on the view holder. If null, hide the display text view
     * @param displayString The text to display. If empty or null, the display text view will be hidden
     */
    public void setDisplayText(String displayString) {
        applyDisplayText(displayString, FontRamp.Body);
    }

    /**
     * Set a semi bold title.
     * @param text The semi bold text.
     */
    public void setSemiBoldText(String text){
        this.setTitleAndSubtext(text, null);
    }

    /**
     * Set the style of the feed display text control
     * @param style The CardStyle to use for the feed display text control
     */
    public void setStyle(CardStyle style) {
        // Read from the current organization on every call, so an organization context must be
        // set.
        IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        switch (style) {
            case NEUTRAL:
                // NEUTRAL and any unlisted style both remove the background.
                this.setBackground(null);
                break;
            case SUCCESS:
                this.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
                break;
            case WARNING:
                this.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
                break;
            default:
                this.setBackground(null);
        }

        // The same padding is applied for every style, NEUTRAL included.
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        this.setPadding(padding, padding, padding, padding);
    }

    /**
     * Sets the image of the secondary icon in the feed to the given image datasource.
     * @param imageDataSource Image to set the secondary icon to.
     */
    public void setSubIconImageView(IImageDataSource imageDataSource) {
        if (imageDataSource != null) {
            // If the primary icon was hidden, the container is shown with a clear placeholder so
            // the sub icon has a visible container.
            if (feedIconContainer.getVisibility() == GONE) {
                feedIconView.setVisibility(VISIBLE);
                feedIconContainer.setVisibility(VISIBLE);
                feedIconView.setImage(new ColorDrawable(getContext().getResources().getColor(R.color.wp_Clear)));
            }
            subIconView.setVisibility(VISIBLE);
            subIconView.loadImage(imageDataSource, null, null, null, null);
        } else {
            // Only the sub icon is hidden. The primary icon and its container keep whatever state
            // they had.
            subIconView.setVisibility(GONE);
        }
    }
}
