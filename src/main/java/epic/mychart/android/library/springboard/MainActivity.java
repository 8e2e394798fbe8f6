package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.WPUser;

/**
 * Home screen. It hosts, as the component host the home page needs, the home page fragment that the home page
 * component creates for the signed-in user and the selected person: the central home page where the organization
 * has it, else the home page with the overlay (proxy splash, onboarding) asked for through
 * {@link MyChartManager#EXTRA_OVERLAY_TYPE}.
 */
public class MainActivity extends ComponentActivity {

    @Override
    protected Fragment getFragmentFromIntent() {
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = WPUser.getUserContext();
        if (homePageAPI == null || userContext == null) {
            return null;
        }
        IHomePageComponentAPI.HomepageOverlayType overlayType = IHomePageComponentAPI.HomepageOverlayType.fromId(
                getIntent().getIntExtra(MyChartManager.EXTRA_OVERLAY_TYPE, IHomePageComponentAPI.HomepageOverlayType.NONE.getId()));
        Fragment homePage = homePageAPI.createHomePageFragment(userContext, WPUser.getSelectedPerson());
        if (homePage == null) {
            homePage = homePageAPI.createHomePageOverlayFragment(userContext, overlayType, WPUser.getSelectedPerson());
        }
        return homePage;
    }

    /**
     * The home page shown again (a screen it opened has closed): the home page component reloads its menus and
     * shortcuts (reloadHomePageMenus), so that a change made there, such as the shortcut editor's, shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageAPI != null) {
            homePageAPI.reloadHomePageMenus(this);
        }
    }
}
