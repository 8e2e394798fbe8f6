package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.ThisDevice;

public class CommunityOnboardingActivity extends TitledMyChartActivity
{
    private SmartGridLayout m_itemGrid = null;

    private final BaseFeatureType[] FEATURE_TYPES = {
            BaseFeatureType.TEST_RESULTS_LIST,
            BaseFeatureType.MESSAGES_LIST,
            BaseFeatureType.APPOINTMENTS_LIST,
            BaseFeatureType.MEDICATIONS_LIST,
            BaseFeatureType.HEALTH_SUMMARY,
            BaseFeatureType.CARE_TEAM
    };

    /**
     * Sets up the layout introduction image and resizes it to be smaller on the screen.
     */
    private void setIntroductionImage()
    {
        ImageView imageView = findViewById(R.id.wp_community_onboarding_introduction_image);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.wp_happy_together_intro);
        drawable = scaleDrawableHalf(drawable);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Creates an intent to show the community onboarding screen. Depending on the intent content,
     * it will show a different message to the user.
     * @param context The context to create the intent with.
     * @param title The string resource of the title.
     * @param subtitle The string resource of the subtitle, or 0 for none.
     * @return The onboarding intent.
     */
    public static Intent createOnboardingIntent(Context context, int title, int subtitle)
    {
        Intent intent = new Intent(context, CommunityOnboardingActivity.class);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", subtitle);
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE", title);
        return intent;
    }

    /**
     * Creates and returns a half-scaled version of the drawable provided.
     * This simply halves the width & height of the drawable provided.
     * @param drawable The drawable to scale.
     * @return The half-scaled drawable.
     */
    private Drawable scaleDrawableHalf(Drawable drawable)
    {
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

        // Scale bitmap here
        int intAdjustedWidth = (int)(bitmap.getWidth() * 0.5);
        int intAdjustedHeight = (int)(bitmap.getHeight() * 0.5);
        Bitmap adjustedBitmap = Bitmap.createScaledBitmap(bitmap, intAdjustedWidth, intAdjustedHeight, false);
        return new BitmapDrawable(getResources(), adjustedBitmap);
    }

    @Override
    protected void setUpContent(Bundle successBundle)
    {
    }

    @Override
    protected void onContentReady()
    {
        if (!WPUser.hasFeatureBit(EpicServicesAvailable2018.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)) {
            CommunityUtil.showCommunityInfo(this);
            ThisDevice.setNewFeatureAlert(String.valueOf(EpicServicesAvailable2017.HAPPY_TOGETHER));
        }
    }

    @Override
    protected void onContentFailed()
    {
    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    @Override
    protected boolean isDataAvailable()
    {
        return true;
    }

    /**
     * Creates the layout view of an item in the feature grid.
     * @param itemId The ID of the layout item to inflate.
     * @param featureType The type of feature that the view should represent.
     * @return The inflated view.
     */
    private View createFeatureItem(int itemId, BaseFeatureType featureType)
    {
        View itemView = LayoutInflater.from(this).inflate(itemId, m_itemGrid, false);
        ((ImageView)itemView.findViewById(R.id.wp_community_onboarding_activities_item_image)).setImageDrawable(featureType.getIcon(this));
        ((TextView)itemView.findViewById(R.id.wp_community_onboarding_activities_item_label)).setText(featureType.getName(this));
        return itemView;
    }

    /**
     * Adds all features, as defined by the ordered array FEATURE_TYPES, to the m_itemGrid layout.
     */
    private void populateFeatureGrid()
    {
        m_itemGrid = findViewById(R.id.wp_community_onboarding_activities_item_grid);
        // Set the width per item within the m_itemGrid
        m_itemGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_community_onboarding_feature_list_item_width)));

        for (BaseFeatureType featureType : FEATURE_TYPES) {
            View itemView = createFeatureItem(R.layout.wp_community_onboarding_feature_list_item, featureType);
            // Add the item to the grid
            m_itemGrid.addView(itemView);
        }
        // Finally, make the loaded items visible to the user
        m_itemGrid.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadContent()
    {
        Bundle intentData = getIntent().getExtras();
        int subtitle = intentData.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE", 0);
        int title = intentData.getInt("epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE", R.string.wp_community_onboarding_title_generic);

        if (subtitle != 0)
        {
            TextView subtitleText = findViewById(R.id.wp_community_onboarding_subtitle);
            subtitleText.setText(subtitle);
            subtitleText.setVisibility(View.VISIBLE);
        }

        TextView titleText = findViewById(R.id.wp_community_onboarding_title);
        titleText.setText(title);

        setTitle(getString(R.string.wp_community_link_my_accounts_title));
        // Set up the scroll view's background and text appearance
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null)
        {
            ((ScrollView) findViewById(R.id.wp_community_onboarding_container))
                    .setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            titleText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }
        setTitle("");

        setIntroductionImage();
        populateFeatureGrid();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_community_onboarding;
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    protected boolean isAgentModeHidden() {
        return true;
    }

    @Override
    protected boolean handleSession(Object data)
    {
        return false;
    }
}
