package epic.mychart.android.library.springboard;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;

/**
 * Home screen. It hosts the home page fragment that the home page component creates for the
 * signed-in user and the selected person: the overlay page (proxy splash, onboarding) when one is
 * asked for through {@link MyChartManager#EXTRA_OVERLAY_TYPE}, else the home page. A deep link
 * passed in {@link MyChartManager#EXTRA_DEEP_LINK} is opened on top of it.
 */
public class MainActivity extends TitledMyChartActivity {
    private static final String HOME_PAGE_TAG = "MainActivity#homePage";

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_main_activity;
    }

    @Override
    protected void loadContent() {
        // A recreated activity keeps the fragment the fragment manager restored.
        if (getSupportFragmentManager().findFragmentByTag(HOME_PAGE_TAG) != null) {
            return;
        }
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = WPUser.getUserContext();
        if (homePageAPI == null || userContext == null) {
            return;
        }
        IHomePageComponentAPI.HomepageOverlayType overlayType = IHomePageComponentAPI.HomepageOverlayType.fromId(
                getIntent().getIntExtra(MyChartManager.EXTRA_OVERLAY_TYPE, IHomePageComponentAPI.HomepageOverlayType.NONE.getId()));
        Fragment homePage = null;
        if (overlayType != IHomePageComponentAPI.HomepageOverlayType.NONE) {
            homePage = homePageAPI.createHomePageOverlayFragment(userContext, overlayType, WPUser.getSelectedPerson());
        }
        if (homePage == null) {
            homePage = homePageAPI.createHomePageFragment(userContext, WPUser.getSelectedPerson());
        }
        if (homePage != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wp_main_fragment_container, homePage, HOME_PAGE_TAG)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDeepLink();
    }

    @Override
    protected void onContentReady() {
        openDeepLink();
    }

    @Override
    protected void onContentFailed() {
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected boolean isDataAvailable() {
        return true;
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object retained) {
        return false;
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    /**
     * Opens the deep link this activity was started with, once.
     */
    private void openDeepLink() {
        IDeepLink deepLink = (IDeepLink) getIntent().getSerializableExtra(MyChartManager.EXTRA_DEEP_LINK);
        if (deepLink != null) {
            getIntent().removeExtra(MyChartManager.EXTRA_DEEP_LINK);
            DeepLinkManager.Companion.executeLink(this, deepLink);
        }
    }
}
