/*
 * Runs the home page screen: a header with search and a person switcher, a quick-links panel and a
 * scrolling feed, plus overlay windows for the full person menu and the search web view. Two
 * activity-scoped view models supply menu and feed data, and their observers drive quick-link
 * binding and the Now launch check, while changePerson pushes the selected person into both
 * models. Layout setup waits for the first window insets, when setupHomePage binds the views and
 * decides whether an onboarding or proxy splash overlay must be handled before the page counts as
 * ready. Opening the menu or the search panel hides the quick links and the feed, and closing
 * restores them and recomputes the scroll offsets. Broadcast receivers registered in onCreate and
 * removed in onDestroy react to preference, access and welcome-wizard events.
 */
package com.brivitra.patientengagement.homepage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.auxiliary.MyChartNowMenuItem;
import com.brivitra.patientengagement.homepage.auxiliary.WelcomeWizardLauncher;
import com.brivitra.patientengagement.homepage.content.BaseHomeFeedView;
import com.brivitra.patientengagement.homepage.content.FeedSectionView;
import com.brivitra.patientengagement.homepage.content.HomeFeedView;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.content.webservice.Subject;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.header.BlurBackdropView;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.header.HeaderListener;
import com.brivitra.patientengagement.homepage.header.MyChartWebCallbacks;
import com.brivitra.patientengagement.homepage.header.OverlayWindow;
import com.brivitra.patientengagement.homepage.header.SearchBarView;
import com.brivitra.patientengagement.homepage.header.SearchWindowView;
import com.brivitra.patientengagement.homepage.menu.HomePageMenuView;
import com.brivitra.patientengagement.homepage.menu.MenuActionListener;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.homepage.onboarding.HomePageOnboardingIntermediateView;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Fragment that displays the home page with its header, quick links and feed.
 */
public class HomePageFragment extends Fragment implements BaseHomeFeedView.CollapseListener, HeaderListener, MyChartWebCallbacks, HomePageWebListener, QuickLinkListener, MenuActionListener, IComponentFragment, ProxySplashScreenView.ProxySplashScreenListener, IOnboardingListener {

    //frame layout holding the rest of the content in the view.
    private FrameLayout m_contentContainer;
    /**
     * Root view inflated in onCreateView. It stays invisible until the first window insets arrive,
     * and the splash and onboarding overlays are added to it on top of the regular content.
     */
    private FrameLayout m_rootLayout;
    /**
     * Hosting activity, cast in onAttach, which throws unless the context implements the host
     * interface. Navigation stays disabled from attach until updateHostState turns it back on.
     */
    private IComponentHost m_componentHost;
    /**
     * Concrete type is chosen by createFeedView. This fragment is passed to it at initialization
     * as its collapse listener, so collapse, expand and slide changes come back here.
     */
    private BaseHomeFeedView m_feedView;
    private QuickLinksView m_quickLinksView;
    /**
     * Parent of the quick links view. It is hidden along with the header while an onboarding or
     * splash overlay covers the page, and it takes the left and right system bar insets as
     * padding.
     */
    private FrameLayout m_quickLinkContainer;
    private HeaderView m_headerView;
    //holder for the menu window
    private FrameLayout m_menuContainer;
    /**
     * Parent of the blur backdrop while the menu is open. The backdrop is inserted at index 0, so
     * it lies beneath any other children of this holder.
     */
    private FrameLayout m_blurHolder;
    //Search panel/web fragment
    private SearchWindowView m_searchPanel;
    /**
     * Backdrop of the most recent menu opening, or null once closed. closeMenu compares against it
     * before clearing, because a menu reopened during the 200 ms fade creates a newer backdrop
     * that must not be dropped.
     */
    private BlurBackdropView m_blurBackdrop;

    /**
     * Child web fragment showing search results. It is null until loadSearchWebView creates it and
     * null again after the search panel's close animation ends; sendSearchQuery and the
     * personalization receiver skip their work while it is null.
     */
    private MyChartWebViewFragment m_searchWebFragment;

    /**
     * Hosts the search panel and content supplied by the header. Its animating flag blocks opening
     * and closing the search panel, page transitions and the expanded state while an animation
     * runs.
     */
    private OverlayWindow m_overlayWindow;

    /**
     * Last collapse value accepted by onCollapseChanged. updateHeaderLayout re-applies it after a
     * layout change, and it stops updating while the menu is open with the value at exactly 1.
     */
    private float m_slideOffset;

    /**
     * The person the page shows. Only changePerson writes it, and it is null until the first
     * selection made in onCreate; methods such as isPersonFeaturesLoaded and isCurrentPerson read
     * it directly, so they expect a selection to exist.
     */
    private IPEPerson m_selectedPerson;

    //ViewModel containing the menu data
    private MenusLiveModel m_menusModel;

    //ViewModel containing the feed data
    private FeedLiveModel m_feedViewModel;
    //currently open person menu
    private HomePageMenuView m_personMenuView;

    /**
     * True from the moment openMenu adds the menu view until closeMenu removes it. It guards
     * closeMenu, freezes collapse updates, and makes a second openMenu call close the menu
     * instead.
     */
    private boolean m_menuOpen;


    /**
     * Makes the one-time work in onApplyInsets, showing the root and running setupHomePage, happen
     * on the first insets dispatch alone; later dispatches only update padding and margins.
     */
    private boolean m_insetsApplied;

    /**
     * Non-null only while the splash overlay is on screen; removeOverlays removes and clears it,
     * and onApplyInsets and onConfigurationChanged ask it to relayout while present.
     */
    private ProxySplashScreenView m_proxySplashView;
    /**
     * Non-null only while the onboarding overlay is on screen; while set, Back is consumed and the
     * view gets a top padding when edge-to-edge is not supported.
     */
    private HomePageOnboardingIntermediateView m_onboardingView;

    /**
     * True once no onboarding or splash overlay remains to be handled. It is saved across
     * recreation, updateReadyState requires it, and while it is false with an overlay type set,
     * feed updates do not launch the Now feature.
     */
    private boolean m_overlayHandled;
    /**
     * Set by onErrorOccurred and cleared by the next closeSearchPanel, which skips its
     * close-without-redirection metric when it is set.
     */
    private boolean m_menuRedirect = false;
    /**
     * Set by onRedirectRequested and reset when a search panel opens. closeSearchPanel skips its
     * metric when it is set, and the show animation's end callback closes the panel when it is
     * set.
     */
    private boolean m_menuRedirected = false;

    /**
     * Latch set before the wizard deep link is handled. Nothing in this class resets it, so the
     * receiver launches the wizard at most once per fragment instance.
     */
    private boolean m_launchingWelcomeWizard = false;

    //receiver for personal preference updates
    private final BroadcastReceiver m_personalizationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_PERSONAL_PREFERENCES_UPDATED)) {
                //Re-set the selected person so the menu data changes.
                IPEPerson updatedPerson = resolvePerson(m_selectedPerson);
                // selectPerson runs changePerson again, which pushes the person into the feed and
                // menu models, and then rebinds the header, the quick links and any kept menu
                // view.
                selectPerson(updatedPerson);
                // Copied to a local so the null check and the reload act on the same reference.
                MyChartWebViewFragment webViewFragment = m_searchWebFragment;
                if (webViewFragment != null) {
                    // The search results page is reloaded so it reflects the updated preferences.
                    webViewFragment.reloadWebView();
                }
                // The feed is invalidated through the home page component; when no such component
                // is registered, only the person, menus and search page are refreshed.
                IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                if (homePageComponentAPI != null) {
                    homePageComponentAPI.invalidateHomePageFeed(context);
                }
            }
        }
    };

    private final BroadcastReceiver m_patientAccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_PATIENT_ACCESSES_UPDATED)) {
                // Rechecks that the selected person is still in the user's list; if not, the
                // lost-access dialog is shown or queued until resume.
                refreshPatientAccesses();
            }
        }
    };

    private final BroadcastReceiver m_welcomeWizardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && !m_launchingWelcomeWizard && action.equals(ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED)){
                  IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                  if (deepLinkAPI != null) {
                      // Set before the deep link is handled, so a second broadcast that arrives
                      // while the wizard is starting is ignored.
                      m_launchingWelcomeWizard = true;
                      // The deep link is created without parameters; only its URL is used here,
                      // extended with the unlinked flag on the next line.
                      IDeepLink deepLink = deepLinkAPI.createDeepLink(DeepLinkFeatureIdentifier.WELCOME_WIZARD, null);
                      // The wizard is told it runs for a user without linked accounts.
                      String wizardUrl = android.net.Uri.parse(deepLink.getUrl()).buildUpon().appendQueryParameter("launchForUnlinked", "1").build().toString();
                      Map<DeepLinkParam, String> params = new HashMap<>();
                      // getUserContext reads the arguments bundle on each call. With no user, the
                      // WprId parameter is sent as an empty string rather than left out.
                      if(getUserContext() != null && getUserContext().getUser() != null) {
                          params.put(DeepLinkParam.WprId, getUserContext().getUser().getIdentifier());
                      } else {
                          params.put(DeepLinkParam.WprId, "");
                      }
                      Set<DeepLinkOption> tags = new HashSet<>();
                      // Only the context-switch option is set here, unlike the menu and feed deep
                      // links, which also add AwaitSecurity.
                      tags.add(DeepLinkOption.SwitchPersonContext);
                      deepLinkAPI.handleDeepLink(HomePageFragment.this.getContext(), wizardUrl, params, tags);
                 }
            }
        }
    };

    /**
     * Called from onDestroy with the activity that the three receivers were registered on in
     * onCreate.
     */
    private void unregisterReceivers(@NonNull FragmentActivity activity){
        BroadcastManager.unregisterReceiver(activity, m_personalizationReceiver);
        BroadcastManager.unregisterReceiver(activity, m_patientAccessReceiver);
        BroadcastManager.unregisterReceiver(activity, m_welcomeWizardReceiver);
    }

    /**
     * Adapter for an alert OK button: the dialog and button index match the click callback's shape
     * and are not read, and the deep link is handled against the current activity.
     */
    private void launchDeepLinkWithOption(@NonNull IDeepLinkComponentAPI deepLinkComponentAPI, String url, Map<DeepLinkParam, String> parameters, Set<DeepLinkOption> tags, @NonNull DialogInterface dialogInterface, int which) {
        deepLinkComponentAPI.handleDeepLink(getActivity(), url, parameters, tags);
    }

    /**
     * Triggers a search to occur based on the search text inside the search bar view.
     */
    @Override
    public void refreshSearchResults() {
        // Nothing happens unless the search bar, its text field and the search panel all exist.
        if (m_headerView.searchBarView != null && m_headerView.searchBarView.searchField != null && isSearchPanelShown()) {
            //Since the search is performed asynchronously, registering a hide listener on the MyChartWebViewFragment
            //will allow us to make UI changes once the search results have been set.
            MyChartWebViewFragment.OnAsyncActionCompleteListener hideListener = HomePageFragment.this::hideSearchPanel;
            // Posting to the panel runs the query later on the UI thread, after the current work
            // finishes; sendSearchText then re-checks that the web fragment exists, since the
            // panel may have closed meanwhile.
            m_searchPanel.post(() -> sendSearchText(hideListener));
        }
    }

    /**
     * Triggers search results to update based on the search string in the search bar.
     * @param hideListener The action to perform after updating.
     */
    private void sendSearchText(MyChartWebViewFragment.OnAsyncActionCompleteListener hideListener) {
        if (m_searchWebFragment == null) {
            //If the web fragment hasn't been loaded, don't attempt to update it.
            return;
        }
        // The text is read when the posted task runs, so typing done between posting and running
        // is included.
        String currentText = m_headerView.searchBarView.searchField.getText().toString();
        sendSearchQuery(currentText, hideListener);
    }

    /**
     * Called when the quick link menus have changed.
     * @param menus The new MenuGroups.
     */
    private void onQuickLinkMenusChanged(Map<String, MenuItem[]> menus) {
        // Observer of the quick link menus. A failed menu load still lets the page show, just
        // without quick links.
        if (m_menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
            //On failure, still let the feed view display
            m_feedViewModel.cancelLoading();
            // With no quick links to make room for, the fully expanded offset is the header's
            // expanded height alone.
            m_feedView.setFullyExpandedOffset(m_headerView.getExpandedHeight());
            m_feedView.setReadyForDisplay(true);
            //hide the quick links view with animation
            m_quickLinksView.animateVisibility(false, 300);
            return;
        }

        //If the menu, the proxy switcher or the search panel is visible then the quick links should not be shown
        if (!m_menuOpen && !m_headerView.isProxySwitcherOpen() && !isSearchPanelShown()) {
            // Quick links fade in when the person's features are loaded and fade out otherwise,
            // over 300 ms.
            m_quickLinksView.animateVisibility(isPersonFeaturesLoaded(), 300);
        }
        // The map argument is not used directly; bindMenus reads the current data from the model.
        m_quickLinksView.bindMenus(requireContext(), getUserContext(), m_menusModel);
        // Offsets and the ready state are recomputed after binding, since quick link height and
        // the presence of menus feed into both.
        updateScrollOffsets();
        updateReadyState();
    }

    /**
     * Closes the menu if one is open, otherwise does nothing.
     * @param discardMenu True if the menu view should be discarded, false to keep it for reopening
     * @param animate True if the quick links should be shown again with animation
     */
    private void closeMenu(boolean discardMenu, boolean animate) {
        // Does nothing when no menu is open, so repeated close calls are harmless.
        if (m_menuOpen) {
            m_menuOpen = false;
            if (m_personMenuView != null) {
                // The soft keyboard of whatever view has focus in the activity window is hidden
                // before the menu view is detached.
                View focus = requireActivity().getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                m_menuContainer.removeView(m_personMenuView);
                // With discardMenu false the view object is kept, so openMenu can reattach it for
                // the same person without rebuilding it or logging a new open event.
                if (discardMenu) {
                    // The close event records the menu's search value before the reference is
                    // dropped.
                    HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_CLOSED, m_personMenuView.getSearch()));
                    m_personMenuView = null;
                }
                // prepareForTransition passes false so the quick links stay hidden during the
                // transition; restorePage later reopens the menu instead.
                if (animate) {
                    //show the quicklinks view with animation
                    m_quickLinksView.animateVisibility(isPersonFeaturesLoaded(), 300);
                }
                // The header background fades back in over 300 ms.
                m_headerView.animateHeaderBackground(true, 300);
                // The backdrop is held in a final local so the end callback releases this exact
                // instance even if the field is replaced by a newer opening.
                final BlurBackdropView backdrop = m_blurBackdrop;
                if (backdrop != null) {
                    // Fades the backdrop from fully opaque to transparent over 200 ms before it is
                    // released and removed.
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(backdrop, "alpha", 1f, 0f);
                    fadeOut.setDuration(200L);
                    fadeOut.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            //no op
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            backdrop.release();
                            m_blurHolder.removeView(backdrop);
                            if (backdrop == m_blurBackdrop) {
                                //only clear it if no newer backdrop has been created.
                                m_blurBackdrop = null;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            //no op
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            //no op
                        }
                    });
                    fadeOut.start();
                }
                // Offsets are recomputed and the feed shown again; notifyCollapseValue asks the
                // feed to report its collapse value again so the header and quick links match it.
                updateScrollOffsets();
                m_feedView.setVisibility(View.VISIBLE);
                m_feedView.notifyCollapseValue();
                m_headerView.requestHeaderAccessibilityFocus();
                m_headerView.setEpicLogoAltTextForFunFacts(isExpanded());
                // With accessibility on, the feed returns to the top and the close is announced,
                // so focus and reading start from a known place.
                if (AccessibilityUtil.isAccessibilityEnabled(requireActivity())) {
                    m_feedView.scrollToTop();
                    m_rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_closed_menu));
                }
            }
        }
    }

    /**
     * Public no-argument constructor that the fragment framework needs to recreate the fragment;
     * callers pass data only through newInstance.
     */
    public HomePageFragment() {
    }

    /**
     * Used by setupHomePage for the default-logic overlay type; a false result there routes to the
     * onboarding screen.
     */
    private boolean shouldShowHomePage(@NonNull Context context, UserContext userContext) {
        //true if no HomePage component is available
        IHomePageComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        return api == null || api.shouldShowHomePage(context, userContext);
    }

    /**
     * Used for comparing person object IDs by {@link #checkPersonAccess()}
     */
    private static boolean isSamePerson(String presetIdentifier, IPEPerson person) {
        // Exact, case-sensitive comparison of identifiers; a null presetIdentifier never matches.
        return person.getIdentifier().equals(presetIdentifier);
    }

    /**
     * Escapes a given string for usage in JavaScript. Performs the following replacements:
     * <ul>
     * <li>\ -> \\</li>
     * <li>' -> \'</li>
     * </ul>
     * @param str The string to escape.
     * @return The escaped string.
     */
    private String escapeForJs(String str) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again. Example: a'b\c becomes a\'b\\c. In the regex and
        // replacement arguments, four source backslashes stand for one literal backslash.
        str = str.replaceAll("\\\\", "\\\\\\\\");
        str = str.replaceAll("'", "\\\\'");
        return str;
    }

    /**
     * Observer of the feed data: each feed update tries a Now launch. The subjects argument is not
     * read; the launch check reads the feed from the model itself.
     */
    private void onMyChartNowChanged(List<Subject> subjects) {
        // The launch is held back while an overlay type is set but not yet handled, or while the
        // menu waits to reopen after a page transition.
        if ((getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.NONE && !m_overlayHandled) || m_reopenMenuPending) {
            //if an overlay hasn't been handled yet or a menu reopen is pending, don't launch MyChart Now.
            if (m_reopenMenuPending) {
                // In the pending-reopen case the Now component's refresh is switched back on
                // before returning.
                IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (myChartNowComponentAPI != null) {
                    myChartNowComponentAPI.setRefreshEnabled(true);
                }
            }
            return;
        }
        tryLaunchMyChartNow();
    }

    /**
     * @return Returns the instance of the person equivalent to the selected Person.
     */
    private IPEPerson resolvePerson(IPEPerson person) {
        UserContext userContext = getUserContext();
        if (userContext != null) {
            List<IPEPerson> personList = userContext.getPersonList();
            if (personList != null && !personList.isEmpty()) {
                for (IPEPerson resolvePerson : personList) {
                    if (Objects.equals(person.getIdentifier(), resolvePerson.getIdentifier())) {
                        return resolvePerson;
                    }
                }
            }
        }
        return person;
    }

    /**
     * Used for comparing person objects by {@link #openSearchPanel()}
     */
    private boolean isCurrentPerson(IPEPerson person) {
        // Requires a selected person; identifiers are compared exactly.
        return person.getIdentifier().equals(m_selectedPerson.getIdentifier());
    }

    /**
     * Creates the search web fragment once the selected person's features have loaded. While they
     * are still loading nothing is created, and checkPersonAccess retries when the panel has no
     * fragment; a failed load shows an error toast and closes the panel through the redirect path.
     */
    private void loadSearchWebView() {
        if (isSearchPanelShown() && getUserContext() != null) {
            if (isPersonFeaturesLoaded()) {
                IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (applicationComponentAPI != null) {
                    // The application component is notified of the person before the web fragment
                    // is built.
                    applicationComponentAPI.onPersonSelected(getContext(), m_selectedPerson);
                }
                PatientContext selectedPatientContext = null;
                // Only patients get a patient context; other person types pass null in the web
                // arguments.
                if (m_selectedPerson instanceof IPEPatient) {
                    selectedPatientContext = ContextProvider.getInstance().getPatientContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient)m_selectedPerson);
                }
                String applicationKeysParam;
                try {
                    // Keys are joined with commas and URL-encoded; for example the keys ab and c d
                    // become ab%2Cc+d. Java always supports UTF-8, so the fallback to an empty
                    // string is not expected to run.
                    applicationKeysParam = URLEncoder.encode(String.join(",", m_menusModel.getApplicationKeys()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    applicationKeysParam = "";
                }
                IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                Context context = getContext();
                // Without the reference component or a context, no fragment is created and
                // m_searchWebFragment stays null.
                if(myChartRefAPI != null && context != null) {
                    // The parameter value is the string form of isDynamicPatientAccessListEnabled's result.
                    String isDynamicPatientAccessListActive = myChartRefAPI.isDynamicPatientAccessListEnabled(getContext()).toString();

                    List<Parameter> params = new ArrayList<>();
                    params.add(new Parameter("supportedApplications", applicationKeysParam));
                    params.add(new Parameter("isDynamicPatientAccessListActive", isDynamicPatientAccessListActive));

                    // The web view opens the search page with both parameters, a web view manager
                    // bound to the selected person and no button bar.
                    m_searchWebFragment = MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(getUserContext(), selectedPatientContext, "search", params), new SelectedPersonWebViewManager(this, m_selectedPerson), null, MyChartWebViewFragment.ButtonStyle.NONE);
                    FragmentManager manager = getChildFragmentManager();
                    // replace swaps out any earlier search fragment in the container; the commit
                    // is carried out asynchronously by the fragment manager.
                    manager.beginTransaction().replace(R.id.wp_search_webview_container, m_searchWebFragment).commit();
                }
            } else if (m_selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                // The error names the person by nickname.
                String errorMessage = getResources().getString(R.string.wp_home_remote_proxies_connection_error, m_selectedPerson.getNickname());
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                // Marks the panel as redirected and closes it without animation.
                onRedirectRequested();
            }
        }
    }

    private void updateHostState() {
        boolean locationMonitoringEnabled = m_componentHost.isLocationMonitoringEnabled();
        m_componentHost.setNavigationEnabled(true);
        // refreshHostContent is skipped when the Now feature was launched or the host already
        // monitors location. Navigation is re-enabled in all cases.
        if(!tryLaunchMyChartNow() && !locationMonitoringEnabled) {
            m_componentHost.refreshHostContent();
        }
    }

    /**
     * Creates an instance of {@link HomePageFragment} with given user and person contexts.
     * @param userContext The {@link UserContext} to use for the given instance.
     * @param type The type of the overlay to show.
     * @param presetPerson The {@link IPEPerson} to use for the newly created fragment.
     * @return {@link HomePageFragment} instance with given user and preset person contexts.
     */
    public static Fragment newInstance(UserContext userContext, IHomePageComponentAPI.HomepageOverlayType type, IPEPerson presetPerson) {
        Fragment fragment = new HomePageFragment();
        Bundle data = new Bundle();
        data.putParcelable(KEY_USER_CONTEXT, userContext);
        // The overlay type travels as its integer id; getOverlayType decodes it with fromId and
        // falls back to NONE when the key is absent.
        data.putInt(KEY_OVERLAY_TYPE, type.getId());
        if (presetPerson != null) {
            // Only the identifier is stored; findPresetPerson matches it against the user's person
            // list later, so a person missing from that list is ignored.
            data.putString(KEY_PRESET_PERSON_ID, presetPerson.getIdentifier());
        }
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * The sectioned feed is used only when the organization both supports and has licensed the
     * personalized home page. onCreate applies the same test to switch the feed model to its
     * promoted layout, so view and model agree.
     */
    private BaseHomeFeedView createFeedView() {
        if (getUserContext() != null && getUserContext().getOrganization() != null) {
            IPEOrganization organization = getUserContext().getOrganization();
            if(organization.isFeatureAvailable(SupportedFeature.MYCHART_PERSONALIZED_HOMEPAGE) && organization.isLicensedFeatureEnabled("PersonalizedHomepage")){
                return new FeedSectionView(requireContext());
            }
        }
        return new HomeFeedView(requireContext());
    }

    @Override
    public void collapse() {
        // A stale feed is refreshed as the feed collapses, and the feed is then hidden until it is
        // shown again.
        if (m_feedViewModel.needsRefresh()) {
            refreshHomePage(getContext());
        }
        m_feedView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void expand() {
        // Releases the layout suppression set by showFunFacts or reset.
        m_feedView.getRecyclerView().suppressLayout(false);
    }

    @Override
    public void announceCollapse(@NonNull BaseHomeFeedView feedView) {
        // After the feed collapses, accessibility focus moves to the header.
        m_headerView.requestHeaderAccessibilityFocus();
    }

    /**
     * Collapsed offset handed to the feed at initialization: nav icon size plus general margin
     * plus top bar height, for example 48 + 16 + 120 = 184 px.
     */
    private int getCollapsedOffset() {
        return HomePageDimens.getNavIconSize(getContext()) + HomePageDimens.getGeneralMargin(requireContext()) + m_headerView.getTopBarHeight();
    }

    @Override
    public boolean prepareForTransition() {
        // A transition is allowed only when menus are not loading, the feed is ready and no
        // overlay animation runs; otherwise false is returned and nothing changes.
        if (m_menusModel.getLoadingStatus() != LiveModel.LoadingStatus.LOADING && m_feedView.getReadyForDisplay() && !m_overlayWindow.animating) {
            if (m_menuOpen) {
                // The menu is closed without discarding it. restorePage reopens it and clears the
                // flag.
                m_reopenMenuPending = true;
                closeMenu(false, false);
            }
            // On success the header background and quick links are hidden at once, with zero
            // duration.
            m_headerView.animateHeaderBackground(false, 0);
            m_quickLinksView.animateVisibility(false, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is done before onCreateView has built the layout.
        if (m_rootLayout != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Dimensions depend on the new aspect ratio, so it is recomputed before the header
            // layout is updated.
            HomePageDimens.setAspectRatio(metrics);
            // The views are looked up again if missing, since updateHeaderLayout uses both.
            if (m_headerView == null) {
                m_headerView = m_rootLayout.findViewById(R.id.wp_header);
            }
            if (m_quickLinksView == null) {
                m_quickLinksView = m_rootLayout.findViewById(R.id.wp_quicklinks);
            }
            updateHeaderLayout(metrics);
            //If no fun fact was dismissed, scroll the feed to the top and refresh it
            //once the feed has been laid out again.
            if (!m_headerView.dismissFunFacts(false)) {
                m_feedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    // The flag and the self-removal together make the scroll-to-top and refresh
                    // run on the first layout change alone.
                    boolean laidOut = false;

                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (!laidOut) {
                            laidOut = true;
                            m_feedView.scrollToTop();
                            m_feedView.refreshFeed();
                        }
                        //remove
                        m_feedView.removeOnLayoutChangeListener(this);
                    }
                });
            }
            m_headerView.setEpicLogoAltTextForFunFacts(isExpanded());
            // Any open menu is closed and discarded, and the proxy switcher collapses without
            // animation.
            dismissMenu();
            m_headerView.collapseProxySwitcher(false);
            if (m_proxySplashView != null) {
                // The splash overlay, if present, relayouts for the new configuration.
                m_proxySplashView.updateLayout();
            }
        }
    }

    private static Integer getDeepLinkRequestCode(@NonNull IDeepLink deepLink) {
        // The URL is lowercased before the substring checks. Health Connect settings are tested
        // first, so a URL naming both features gets that code; battery saver or app settings share
        // the second code, and any other link gets null.
        String deepLinkUrl = deepLink.getUrl().toLowerCase();
        if (deepLinkUrl.contains(DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS.getFeatureString())) {
            return REQUEST_CODE_HEALTH_CONNECT;
        } else if (deepLinkUrl.contains(DeepLinkFeatureIdentifier.BATTERY_SAVER_SETTINGS.getFeatureString()) || deepLinkUrl.contains(DeepLinkFeatureIdentifier.APP_SETTINGS.getFeatureString())) {
            return REQUEST_CODE_BACKGROUND_ACTIVITY_BATTERY_SAVER_SETTINGS;
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle data) {
        // Inflated without attaching; the fragment framework attaches the returned root.
        m_rootLayout = (FrameLayout) inflater.inflate(R.layout.wp_hmp_main, container, false);
        m_contentContainer = m_rootLayout.findViewById(R.id.wp_content);
        // The feed is created in code and added to the content container, unlike the other views,
        // which come from the layout.
        m_feedView = createFeedView();
        m_contentContainer.addView(m_feedView);
        m_quickLinksView = m_rootLayout.findViewById(R.id.wp_quicklinks);
        m_quickLinkContainer = m_rootLayout.findViewById(R.id.wp_quicklink_container);
        m_headerView = m_rootLayout.findViewById(R.id.wp_header);
        m_overlayWindow = m_rootLayout.findViewById(R.id.wp_overlay_window);
        m_menuContainer = m_rootLayout.findViewById(R.id.wp_menu_content);
        m_blurHolder = m_rootLayout.findViewById(R.id.wp_blur_holder);
        // Hidden until onApplyInsets runs the first setup, so the page is not shown before its
        // inset-dependent layout.
        m_rootLayout.setVisibility(View.INVISIBLE);
        //setup the root view to apply insets to the background layout.
        ViewCompat.setOnApplyWindowInsetsListener(m_rootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Insets are returned unchanged, so child views still receive them.
                onApplyInsets(insets, v);
                return insets;
            }
        });
        if (getActivity() != null && getActivity().getWindow() != null) {
            // The reenter transition is set to a copy of the exit transition, so shared elements
            // animate back the same way they left.
            getActivity().getWindow().setSharedElementReenterTransition(getActivity().getWindow().getSharedElementExitTransition().clone());
        }
        // The two delegates set the accessibility traversal order: header first, then quick links,
        // then feed.
        ViewCompat.setAccessibilityDelegate(m_headerView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setTraversalBefore(m_quickLinksView);
            }
        });
        ViewCompat.setAccessibilityDelegate(m_quickLinksView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setTraversalBefore(m_feedView);
            }
        });
        return m_rootLayout;
    }

    //argument key for the user context
    private static final String KEY_USER_CONTEXT = "HomePageFragment_UserContext";
    //constant for the preset person ID
    private static final String KEY_PRESET_PERSON_ID = "HomePageFragment_PRESET_PERSON_ID";

    /**
     * Argument key for the overlay type id written by newInstance.
     */
    private static final String KEY_OVERLAY_TYPE = "HomePageFragment_Overlay";

    /**
     * Saved-state key for m_overlayHandled; onCreate also uses its presence to decide whether to
     * restore the saved person.
     */
    private static final String KEY_ONBOARDING_HANDLED = "HomePageFragment_Overlay_Handle";

    /**
     * Saved-state key for the selected person's identifier.
     */
    private static final String KEY_SAVED_PERSON = "HomePageFragment_Saved_Person";

    /**
     * Broadcast action handled by the personalization receiver.
     */
    private static final String ACTION_PERSONAL_PREFERENCES_UPDATED = "com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED";

    /**
     * Broadcast action handled by the patient access receiver.
     */
    private static final String ACTION_PATIENT_ACCESSES_UPDATED = "patientAccessesUpdated";

    /**
     * Broadcast action handled by the welcome wizard receiver.
     */
    private static final String ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED";

    /**
     * Request code returned by getDeepLinkRequestCode for Health Connect settings links;
     * onActivityResult requests background access again when it comes back.
     */
    private static final int REQUEST_CODE_HEALTH_CONNECT = 7783;

    /**
     * Request code shared by battery saver and app settings links, handled in onActivityResult
     * like the Health Connect code.
     */
    private static final int REQUEST_CODE_BACKGROUND_ACTIVITY_BATTERY_SAVER_SETTINGS = 1500;

    /**
     * Set when prepareForTransition closes an open menu; restorePage reopens the menu and clears
     * it, and while it is set, feed updates do not launch the Now feature.
     */
    private boolean m_reopenMenuPending;

    /**
     * Set when the lost-access dialog could not be shown because the fragment was not resumed;
     * onResume shows it then.
     */
    private boolean m_resumeOverlayPending = false;

    private void onAccessLostConfirmed(DialogInterface dialogInterface, int which) {
        // The switcher is tried only when menus are not loading and the feed is ready. If either
        // check fails or the switcher does not open, the first listed person is selected and the
        // overlays removed.
        if (m_menusModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING || !m_feedView.getReadyForDisplay() || !m_headerView.tryOpenProxySwitcher()) {
            UserContext userContext = getUserContext();
            if (userContext != null) {
                List<IPEPerson> people = userContext.getPersonList();

                if (people != null && !people.isEmpty()) {
                    // Requires a non-empty list; with no people the page keeps the person who lost
                    // access.
                    selectPerson(people.get(0));
                    //clear the current overlays to show a new context.
                    removeOverlays();
                }
            }
        }
    }

    /**
     * Shows a 'lost access' dialog telling the user they no longer have access.
     * If no longer resumed this fragment will be marked as pending resume.
     */
    private void showLostAccessDialog() {
        if (isResumed()) {
            Context context = getContext();
            // Without a context no dialog can be built, so the switcher is offered directly.
            if (context == null) {
                m_headerView.tryOpenProxySwitcher();
                return;
            }
            String title = getResources().getString(R.string.wp_home_remote_proxies_lost_access_popup_title);
            String contentString = getResources().getString(R.string.wp_home_remote_proxies_lost_access_popup_content, m_selectedPerson.getNickname());
            AlertUtil.AlertDialogFragment fragment = AlertUtil.makeAlert(context, null, title, contentString, false);

            // OK runs the fallback in onAccessLostConfirmed.
            fragment.setOkButton(context, (dialogInterface, which) -> onAccessLostConfirmed(dialogInterface, which));
            // Close quick links while the dialog is open.
            m_quickLinksView.animateVisibility(false, 300);
            m_feedView.setVisibility(View.INVISIBLE);
            // The context is cast to FragmentActivity to reach its fragment manager, so the dialog
            // belongs to the activity rather than to this fragment.
            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
            fragment.show(manager, null);

            // A shown dialog clears any pending request from an earlier attempt.
            m_resumeOverlayPending = false;
        } else {
            m_resumeOverlayPending = true;
        }
    }

    /**
     * Interacts with MyChartNow to see if it should be launched, and launches if necessary.
     * @return True if MyChartNow was launched, false if not.
     */
    private boolean tryLaunchMyChartNow() {
        // No launch while the search panel is open.
        if (isSearchPanelShown()) {
            return false;
        }
        IPEPerson notificationPerson = m_selectedPerson;
        // Only patients can have a Now item; other person types return false.
        if (notificationPerson instanceof IPEPatient) {
            IPEPatient patient = (IPEPatient) notificationPerson;
            // observeFeed returns the live data and its current value is read at once; null means
            // no feed has loaded yet.
            List<Subject> feeds = m_feedViewModel.observeFeed(getActivity(), getUserContext()).getValue();

            if (feeds == null) {
                return false;
            }
            MyChartNowFeedItem nowFeedItem = findMyChartNowItemForPerson(feeds, notificationPerson, getUserContext());

            if (nowFeedItem == null) {
                return false;
            }
            //set person's ContextId
            patient.setNowContextId(nowFeedItem.getNowContextId());
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            // A deep link is launched only when the component exists and reports Now as
            // unavailable; when the component is missing or available, false is returned.
            if (componentAPI != null && !componentAPI.isNowAvailable()) {
                //Not available so use deep link
                launchDeepLink(getContext(), notificationPerson, "epichttp://MyChartNow/Home", null);
                return true;
            }
        }
        return false;
    }

    /**
     * Recalculates the scroll offsets for the feed and quick links views.
     */
    private void updateScrollOffsets() {
        // Fully collapsed offset is top bar height plus nav icon size, for example 120 + 48 = 168
        // px.
        m_feedView.setFullyCollapsedOffset(m_headerView.getTopBarHeight() + HomePageDimens.getNavIconSize(getContext()));
        // Only INVISIBLE triggers the reset; a GONE view takes the refresh branch.
        if(m_quickLinksView.getVisibility() == View.INVISIBLE) {
            //Quick links are hidden, so reset the offsets as if they had no height
            onMenuSlide(0f);
        } else {
            // Visible quick links recompute their layout instead.
            m_quickLinksView.refreshLayout(true);
        }
    }

    /**
     * @return True if features for the selected person are neither loading nor failed, false otherwise.
     */
    private boolean isPersonFeaturesLoaded() {
        // Any status other than LOADING or FAILED counts as loaded. Requires a selected person.
        return m_selectedPerson.getFeatureLoadStatus() != IAuthenticationComponentAPI.FeatureLoadStatus.LOADING && m_selectedPerson.getFeatureLoadStatus() != IAuthenticationComponentAPI.FeatureLoadStatus.FAILED;
    }

    /**
     * Updates the fragment to reflect a new ready state.
     */
    private void updateReadyState() {
        // Menus count as loaded when loading failed or a non-empty quick link map exists. For
        // example, failed menus with a person selected and the overlay handled give ready; status
        // LOADING with no quick links yet gives not ready.
        boolean areMenusError = m_menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE;
        boolean areMenusLoaded = areMenusError || getQuickLinkMenus() != null;
        boolean isReady = m_selectedPerson != null && areMenusLoaded && m_overlayHandled;
        m_feedView.setReadyForDisplay(isReady);
        // The logo's alt text is refreshed because isExpanded depends on the ready state just set.
        m_headerView.setEpicLogoAltTextForFunFacts(isExpanded());
    }

    /**
     * Returns the first Now item in list order, or null for a null list or none found.
     */
    private MyChartNowFeedItem findMyChartNowItem(List<FeedItem> feeds) {
        if (feeds == null) {
            return null;
        }
        for (FeedItem nextFeed : feeds) {
            if (nextFeed instanceof MyChartNowFeedItem) {
                return (MyChartNowFeedItem) nextFeed;
            }
        }
        return null;
    }

    /**
     * Finds the MyChart Now feed item for the input person, return null if it can't be found.
     * @param feeds The feed subjects to search.
     * @param person The person to find the item for.
     * @param userContext Used for finding items that belong to proxy subjects.
     * @return The MyChart Now feed item, or null.
     */
    private MyChartNowFeedItem findMyChartNowItemForPerson(List<Subject> feeds, IPEPerson person, UserContext userContext) {
        if (feeds == null || person == null || userContext == null) {
            return null;
        }
        MyChartNowFeedItem nowFeedItem;
        for (Subject nextFeedSubject : feeds) {
            // Subjects are matched by the person they resolve to in the user context, compared
            // with equals.
            if (Objects.equals(nextFeedSubject.findPerson(userContext), person)) {
                // Today's items are searched before the general feed items, and the first matching
                // subject holding an item decides the result.
                nowFeedItem = findMyChartNowItem(nextFeedSubject.getTodayItems());
                if (nowFeedItem != null) {
                    return nowFeedItem;

                }
                nowFeedItem = findMyChartNowItem(nextFeedSubject.getFeedItems());
                if (nowFeedItem != null) {
                    return nowFeedItem;
                }
            }
        }
        return null;
    }

    /**
     * @return The preset person from the arguments, or null if there is none.
     */
    private IPEPerson findPresetPerson() {
        UserContext userContext = getUserContext();
        // The user context, its person list, the arguments and the preset id key must all be
        // present; otherwise null.
        if (userContext != null && userContext.getPersonList() != null && getArguments() != null && getArguments().containsKey(KEY_PRESET_PERSON_ID)) {
            String presetPersonId = getArguments().getString(KEY_PRESET_PERSON_ID);
            for (IPEPerson person : userContext.getPersonList()) {
                if (person.getIdentifier().equals(presetPersonId)) {
                    return person;
                }
            }
        }
        return null;
    }

    /**
     * @return UserContext from the parcel.
     */
    private UserContext getUserContext() {
        // Read from the arguments on each call rather than cached; null when there are no
        // arguments or no user context was passed.
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey(KEY_USER_CONTEXT)) {
                return data.getParcelable(KEY_USER_CONTEXT);
            }
        }
        return null;
    }

    /**
     * @return The type of {@link HomePageFragment} overlay to display.
     */
    private IHomePageComponentAPI.HomepageOverlayType getOverlayType() {
        Bundle data = getArguments();
        if (data != null && data.containsKey(KEY_OVERLAY_TYPE)) {
            return IHomePageComponentAPI.HomepageOverlayType.fromId(data.getInt(KEY_OVERLAY_TYPE));
        }
        return IHomePageComponentAPI.HomepageOverlayType.NONE;
    }

    /**
     * @return the menus from the live model, or null if there are none
     */
    private Map<String, MenuGroup[]> getMenusForUser() {
        UserContext userContext = getUserContext();
        if (userContext != null && m_menusModel != null) {
            // getMenus returns the model's live data and its current value is used; an empty map
            // counts as no menus, so openMenu declines to open.
            androidx.lifecycle.LiveData<Map<String, MenuGroup[]>> observer = m_menusModel.getMenus(requireContext(), userContext);
            if(observer != null && observer.getValue() != null && !observer.getValue().isEmpty()){
                return observer.getValue();
            }
        }
        return null;
    }

    private Observer<Map<String, MenuItem[]>> createQuickLinkObserver() {
        // Wraps the handler so the observer can be registered on the quick link live data in
        // onCreate.
        return liveMenu -> onQuickLinkMenusChanged(liveMenu);
    }

    /**
     * @return the quick link menus from the live model, or null if there are none
     */
    private Map<String, MenuItem[]> getQuickLinkMenus() {
        UserContext userContext = getUserContext();
        if (userContext != null && m_menusModel != null) {
            // Same rule as getMenusForUser: a null or empty value gives null, which
            // updateReadyState and setupHomePage treat as not yet loaded.
            androidx.lifecycle.LiveData<Map<String, MenuItem[]>> observer = m_menusModel.getQuickLinkMenus(requireContext(), userContext);
            if (observer != null && observer.getValue() != null && !observer.getValue().isEmpty()) {
                return observer.getValue();
            }
        }
        return null;
    }

    /**
     * Sets up the header, quick links and feed views, and shows the requested overlay if needed.
     */
    private void setupHomePage() {
        // Setup is skipped when onCreate made no models, because the user was not fully
        // authenticated or there was no user context, or when the user or organization is missing;
        // the root is already visible but nothing is bound.
        if (m_feedViewModel == null || getUserContext() == null || getUserContext().getUser() == null || getUserContext().getOrganization() == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The aspect ratio is set before any dimension below is computed.
        HomePageDimens.setAspectRatio(metrics);
        m_headerView.setHeaderListener(this);
        m_headerView.setSearchBarListener(this);
        m_headerView.setQuickLinksListener(this);
        m_headerView.bindUserContext(getUserContext(), m_selectedPerson);
        m_headerView.setMenu(m_menusModel);
        // The overlay window and quick links start just below the top bar.
        setContentTopMargin(m_headerView.getTopBarHeight());
        //Initialize the QuickLinksView with the MenuGroup from the model
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_quickLinksView.getLayoutParams();
        // Quick links get twice the longer screen side as height, for example 1080 x 2400 gives
        // 4800 px, so the value holds in either orientation.
        layoutParams.height = Math.max(metrics.widthPixels, metrics.heightPixels) * 2;
        m_quickLinksView.setLayoutParams(layoutParams);
        m_quickLinksView.bindMenus(requireContext(), getUserContext(), m_menusModel);
        m_quickLinksView.setSelectedPerson(m_selectedPerson);
        m_quickLinksView.setQuickLinksListener(this);
        m_quickLinksView.setRecyclerView(m_feedView.getRecyclerView());
        // Quick links are animated in here only when a person is selected and quick link menus
        // already exist; otherwise onQuickLinkMenusChanged shows them when the data arrives.
        if (m_selectedPerson != null && getQuickLinkMenus() != null) {
            m_quickLinksView.animateVisibility(isPersonFeaturesLoaded(), 300);
        }

        //Initialize the HomeFeedView with the ViewModel and pass all other necessary
        //values for handling user interactions
        int pivotpoint = metrics.widthPixels / 2 + HomePageDimens.getBackgroundImageOverflowWidth(requireContext());
        int size = HomePageDimens.getNavIconSize(getContext());
        m_quickLinksView.setAnimationPivot(m_headerView.getHeaderLabelBottom(), pivotpoint, size);
        // The feed gets its collapsed offset from getCollapsedOffset and its expanded offset from
        // the header, with this fragment as listener.
        m_feedView.initialize(getActivity(), getUserContext(), getCollapsedOffset(), m_headerView.getExpandedHeight(), m_feedViewModel, this);
        if (AccessibilityUtil.isAccessibilityEnabled(requireActivity())) {
            m_rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_welcome, getUserContext().getUser().getNickname(requireContext(), true), getUserContext().getOrganization().getMyChartBrandName()));
        }
        // The page background uses the organization theme's branded background colour.
        m_rootLayout.setBackgroundColor(getUserContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // A saved handled flag wins over the requested type, so a recreated fragment does not show
        // the overlay again.
        if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE || m_overlayHandled) {
            // No overlay requested, or it has already been handled
            m_overlayHandled = true;
            updateHostState();
        } else if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.ONBOARDING_SCREEN
                && (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC || shouldShowHomePage(getContext(), getUserContext()))) {
            // The page shows at once unless the type is PROXY_SPLASH_SCREEN, or default logic
            // finds proxy subjects and no default person. Example: USE_DEFAULT_LOGIC,
            // shouldShowHomePage true, proxies present, no default person gives the splash screen.
            if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.PROXY_SPLASH_SCREEN
                    && (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC || !getUserContext().hasProxySubjects() || PersonAccessHelper.getDefaultPerson(getUserContext()) != null)) {
                m_overlayHandled = true;
                updateHostState();
            } else {
                // Display the proxy splash screen
                m_proxySplashView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                m_rootLayout.addView(m_proxySplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                m_proxySplashView.bind(getUserContext(), this);
                m_headerView.setHeaderContentVisible(true, false);
                m_headerView.setVisibility(View.INVISIBLE);
                m_quickLinkContainer.setVisibility(View.INVISIBLE);
                m_feedView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Otherwise display the onboarding screen
            m_onboardingView = (HomePageOnboardingIntermediateView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_intermediate, null);
            m_rootLayout.addView(m_onboardingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            m_onboardingView.showOnboarding(getUserContext(), this);
            m_headerView.setVisibility(View.INVISIBLE);
            m_quickLinkContainer.setVisibility(View.INVISIBLE);
            m_feedView.setVisibility(View.INVISIBLE);
            // Returns before updateReadyState; the ready state becomes true only after
            // removeOverlays marks the overlay handled.
            return;
        }
        // In the splash branch m_overlayHandled is still false, so the feed is marked not ready.
        updateReadyState();
    }

    /**
     * Determines whether or not the selected person still exists in their associated UserContext,
     * and if the selected person is no longer accessible, then we let them know.
     * If the search panel is shown without a web fragment, the web fragment is loaded.
     */
    private void checkPersonAccess() {
        UserContext userContext = getUserContext();
        IPEPerson selectedPerson = m_selectedPerson;

        if (userContext == null || selectedPerson == null) {
            return;
        }

        Collection<IPEPerson> personCollection = userContext.getPersonList();

        if (personCollection == null) {
            return;
        }

        String selectedPersonID = selectedPerson.getIdentifier();
        // Identifiers are compared exactly through isSamePerson.
        boolean personFound = personCollection.stream().anyMatch(p -> isSamePerson(selectedPersonID, p));

        if (!personFound) {
            showLostAccessDialog();
        } else {
            // When the person is still present, the header is rebound so changed details show.
            m_headerView.bindPerson(selectedPerson);
        }

        // Covers a panel opened while the person's features were still loading, when
        // loadSearchWebView created nothing.
        if (isSearchPanelShown() && m_searchWebFragment == null) {
            loadSearchWebView();
        }
    }

    /**
     * Notifies the HomePage component API.
     */
    private void notifyHomePageComponent() {
        IHomePageComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (componentAPI == null) {
            return;
        }
        // The application context is passed, so the record does not hold on to this fragment's
        // activity.
        componentAPI.recordOnboardingComplete(requireContext().getApplicationContext());
    }

    /**
     * Opens the person menu over a blurred view of the content. Calling it while a menu is open
     * closes that menu instead, so it works as a toggle; with no person or no menus it also just
     * makes sure none is open.
     */
    private void openMenu() {
        //when the menu is opened, if a fun fact is showing, then dismiss it
        m_headerView.collapseProxySwitcher(false);
        m_headerView.dismissFunFacts(false);
        m_headerView.setEpicLogoAltTextForFunFacts(false);
        if (m_menuOpen || m_selectedPerson == null || getMenusForUser() == null) {
            //don't open a new menu if there is already an active menu, if there is no current person or if there are no menus
            dismissMenu();
            return;
        }
        // Also returns when the load failed, since FAILED counts as not loaded; no feedback is
        // shown.
        if (!isPersonFeaturesLoaded()) {
            //the person's features are not loaded yet
            return;
        }

        //create a new menu view unless the existing one is for the selected person
        if (m_personMenuView == null || !m_personMenuView.getSelectedPerson().getIdentifier().equalsIgnoreCase(m_selectedPerson.getIdentifier())) {
            UserContext context = getUserContext();
            if (context == null) {
                return;
            }
            // The model's current menus may be null or lack this person, both giving an empty menu
            // below.
            Map<String, MenuGroup[]> liveModel = m_menusModel.getMenus(requireContext(), context).getValue();
            MenuGroup[] menus;

            if (liveModel != null && liveModel.containsKey(m_selectedPerson.getIdentifier())) {
                menus = liveModel.get(m_selectedPerson.getIdentifier());
            } else {
                menus = null;
            }
            if (menus == null) {
                // An empty array keeps the menu view buildable when the person has no menu groups.
                menus = new MenuGroup[0];
            }

            Map<String, String> menuTitlesMap = m_menusModel.getMenuTitles();
            // The title is normalized when present, and empty when the map or the person's entry
            // is missing.
            String menuTitle = menuTitlesMap != null && menuTitlesMap.containsKey(m_selectedPerson.getIdentifier()) ? StringUtils.normalize(menuTitlesMap.get(m_selectedPerson.getIdentifier())) : "";

            m_personMenuView = new HomePageMenuView(requireContext(), context, m_selectedPerson, menus, menuTitle, this);
            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_OPEN, ""));
        }
        m_blurBackdrop = new BlurBackdropView(getContext());
        m_blurHolder.addView(m_blurBackdrop, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The backdrop closes the menu on tap but takes no focus and is hidden from accessibility,
        // so screen readers skip it.
        m_blurBackdrop.setOnClickListener(this::onMenuBackdropClick);
        m_blurBackdrop.setFocusable(false);
        m_blurBackdrop.setFocusableInTouchMode(false);
        m_blurBackdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Blurs the content container with radius 20 and tints it with the same translucent colour
        // that getOverlayColor returns.
        m_blurBackdrop.startBlur(getContentContainer(), 20f, Color.argb(175, 250, 250, 250));
        m_headerView.animateHeaderBackground(false, 300);
        //hide the quick links view with animation
        m_quickLinksView.animateVisibility(false, 300);

        FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) m_menuContainer.getLayoutParams();
        // In landscape the menu starts below the top bar; in portrait it starts at the top of its
        // container.
        menuParams.topMargin = HomePageDimens.isLandscape() ? m_headerView.getTopBarHeight() : 0;
        m_menuContainer.setLayoutParams(menuParams);
        m_menuContainer.addView(m_personMenuView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        m_menuOpen = true;
        // The feed is hidden while the menu is open; closeMenu shows it again.
        m_feedView.setVisibility(View.INVISIBLE);
        m_personMenuView.animateOpen();
    }

    /**
     * Removes the overlays and shows the home page content.
     */
    @Override
    public void removeOverlays() {
        // Each overlay view is removed and its field cleared, so a second call does nothing to
        // them.
        if(m_proxySplashView != null){
            m_rootLayout.removeView(m_proxySplashView);
            m_proxySplashView = null;
        }
        if(m_onboardingView != null) {
            m_rootLayout.removeView(m_onboardingView);
            m_onboardingView = null;
        }
        // Marking the overlay handled before updateReadyState lets the page count as ready and
        // lets later feed updates launch Now.
        m_overlayHandled = true;
        updateReadyState();
        // Navigation is re-enabled here, and Now may be launched or the host refreshed.
        updateHostState();

        m_headerView.setVisibility(View.VISIBLE);
        m_headerView.setHeaderContentVisible(false, true);
        m_quickLinkContainer.setVisibility(View.VISIBLE);
        m_feedView.setVisibility(View.VISIBLE);

        if (AccessibilityUtil.isAccessibilityEnabled(requireContext())) {
            m_headerView.requestHeaderAccessibilityFocus();
        }
    }

    @Override
    public boolean isSearchPanelShown() {
        //true if the search panel is shown.
        return m_searchPanel != null;
    }

    @Override
    public void onPersonSelected(IPEPerson selectedPerson) {
        // Selections made here never force the application component notification.
        changePerson(selectedPerson, false);
    }

    /**
     * Pass-though method to actually select a new person.
     * @param personToSelect The person to select.
     * @param isSelectionRequired True to always notify the application component of the selection.
     */
    public void changePerson(IPEPerson personToSelect, boolean isSelectionRequired) {
        // Computed before m_selectedPerson changes, so it can be true only on the first selection,
        // for a user restricted to proxy subjects.
        boolean isOnlyProxyUser = getUserContext() != null && getUserContext().getUser() != null && m_selectedPerson == null && personToSelect != null && getUserContext().getUser().isRestrictedToProxySubjectAccess();
        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Without the application component or a user context, the selection is dropped and
        // m_selectedPerson keeps its old value.
        if (componentAPI == null || getUserContext() == null) {
            return;
        }

        //only notify when switching from one person to another, for proxy-only users, or when required.
        if ((personToSelect != null && m_selectedPerson != null) || isOnlyProxyUser || isSelectionRequired) {
            componentAPI.onPersonSelected(getContext(), personToSelect);
        }
        m_selectedPerson = personToSelect;
        List<IPEPerson> personList = getUserContext().getPersonList();
        // The feed model receives the person together with the full person list.
        m_feedViewModel.setPersonAndOrder(personToSelect, personList);
        m_menusModel.setSelectedPerson(personToSelect);
        //ask the actual HeaderView to bind the new person.
        HeaderView headerView = m_headerView;
        // The header is null when this runs from onCreate, before onCreateView has built the
        // views.
        if (headerView != null) {
            headerView.updateSearchBar(personToSelect);
        }
    }

    @Override
    public void openSearchPanel() {
        //Opens the search panel over the home page.
        Context context = getContext();
        UserContext userContext = getUserContext();
        if (context == null || userContext == null || userContext.getOrganization() == null) {
            return;
        }

        Collection<IPEPerson> personCollection = userContext.getPersonList();

        if (personCollection == null) {
            return;
        }

        // The panel opens only if the selected person is still in the user's list, the search bar
        // exists, no panel is open and no overlay animation runs.
        boolean personFound = personCollection.stream().anyMatch(this::isCurrentPerson);

        if (m_headerView.searchBarView != null && !isSearchPanelShown() && !m_overlayWindow.animating && personFound) {
            // A failed feature load leaves the panel closed: focus leaves the field and an error
            // toast names the person.
            if (m_selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                m_headerView.searchBarView.setSearchFieldFocus(false);
                ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_home_remote_proxies_connection_error, m_selectedPerson.getNickname()), Toast.LENGTH_SHORT).show();
                return;
            }

            // Resets the redirect flag for this opening, so the end callback below and
            // closeSearchPanel see only redirects made during it.
            m_menuRedirected = false;
            m_headerView.collapseProxySwitcher(false);
            m_headerView.dismissFunFacts(false);
            m_headerView.setEpicLogoAltTextForFunFacts(false);
            // The panel takes the organization's branded background colour.
            m_searchPanel = new SearchWindowView(context, userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            // The panel fills the root below the top bar, for example 2200 - 160 = 2040 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, m_rootLayout.getHeight() - m_headerView.getTopBarHeight());
            m_overlayWindow.setContentView(m_searchPanel, params);
            // Loaded before the animation starts; if the person's features are still loading, no
            // fragment is created yet.
            loadSearchWebView();
            // The content behind the panel is blurred.
            m_overlayWindow.addBlurView(getContentContainer(), null);
            m_headerView.animateHeaderBackground(false, 300);
            //hide the quick links view with animation
            m_quickLinksView.animateVisibility(false, 300);

            m_feedView.setVisibility(View.INVISIBLE);
            m_headerView.setSearchBarMode(true, true);
            // Shows over 500 ms after a 300 ms delay, following the duration and delay order of
            // animateTo.
            m_overlayWindow.showAnimated(500, 300L, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //no op
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (HomePageDimens.getWindowInsets() != null) {
                        // Once shown, the panel is kept clear of the system bars' bottom inset.
                        m_searchPanel.setBottomMargin(HomePageDimens.getWindowInsets().getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                    }
                    // A redirect that arrived during the show animation could not close the panel,
                    // because closeSearchPanel ignores calls while animating. The panel is closed
                    // here instead.
                    if (m_menuRedirected) {
                        closeSearchPanel(true);
                    } else {
                        AccessibilityUtil.announceForAccessibility(context, R.string.wp_home_menu_cancel_menu);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //no op
                }
            }, true);
            // The search bar shows the selected person.
            m_headerView.searchBarView.setPerson(m_selectedPerson);
        }
    }

    @Override
    public void onOnboardingComplete(boolean success) {
        // Recorded before the checks, so completion is recorded even without a user context.
        notifyHomePageComponent();
        if (getUserContext() == null || getUserContext().getPersonList() == null) {
            return;
        }
        //proceed to proxy list if exists
        if(getUserContext().hasProxySubjects()){
            if(m_onboardingView != null) {
                m_rootLayout.removeView(m_onboardingView);
                m_onboardingView = null;
            }
            m_proxySplashView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
            m_rootLayout.addView(m_proxySplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            m_headerView.setHeaderContentVisible(true, false);
            m_proxySplashView.bind(getUserContext(), this);
            return;
        }
        //select the first person
        IPEPerson currentPerson = getUserContext().getPersonList().get(0);
        selectPerson(currentPerson);
        //clear the current overlays to show a new context.
        removeOverlays();
    }

    @Override
    public void animateHeader(boolean shifted, int offset) {
        // Shifting animates from 0 to offset and unshifting from offset back to 0. With a top bar
        // of 120 and offset 200, shifting moves the quick links' top margin from 120 to 320 and
        // the feed's from 0 to 200 over 300 ms.
        int startOffset = shifted ? 0 : offset;
        int endOffset = shifted ? offset : 0;
        ViewGroup.MarginLayoutParams quickLinksParams = (ViewGroup.MarginLayoutParams) m_quickLinksView.getLayoutParams();
        ViewGroup.MarginLayoutParams feedParams = (ViewGroup.MarginLayoutParams) m_feedView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(startOffset, endOffset);
        animator.addUpdateListener(animation -> updateMarginAnimation(quickLinksParams, feedParams, animation));
        animator.setDuration(300L);
        animator.start();
        // Unshifted content is exposed to accessibility again.
        if (!shifted) {
            m_quickLinksView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            m_feedView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            return;
        }
        //hide the shifted content from accessibility services
        m_quickLinksView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        m_feedView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override
    public boolean isAnimating() {
        return m_overlayWindow.animating;
    }

    @Override
    public void setAnimating(boolean animating) {
        m_overlayWindow.animating = animating;
    }

    @Override
    public void onCancel() {
        return;
    }

    @Override
    public void setContentTopMargin(int topMargin) {
        //set margins for smooth quicklink animation
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_quickLinksView.getLayoutParams();
        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) m_overlayWindow.getLayoutParams();
        // The overlay window starts at topMargin and takes the rest of the root height, for
        // example 2200 - 160 = 2040 px.
        contentParams.topMargin = topMargin;
        contentParams.height = m_rootLayout.getHeight() - topMargin;
        m_overlayWindow.setLayoutParams(contentParams);
        // The quick links start at the same top margin.
        params.topMargin = topMargin;
        updateScrollOffsets();
        if (isSearchPanelShown()) {
            //Search panel fills the space below the top bar.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, m_rootLayout.getHeight() - m_headerView.getTopBarHeight());
            m_searchPanel.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void animateTo(int duration, long delay, Animation.AnimationListener listener, boolean animated) {
        m_overlayWindow.showAnimated(duration, delay, listener, animated);
    }

    @Override
    public void animateAlpha(int duration, Animation.AnimationListener listener, int contentDuration) {
        m_overlayWindow.dismiss(duration, listener, contentDuration);
    }

    @Override
    public void scrollFeedToTop() {
        m_feedView.scrollToTop();
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // Padding is applied to the overlay window, so its content is inset.
        m_overlayWindow.setPadding(left, top, right, bottom);
    }

    @Override
    public HomePageDimens.ItemLayout getQuickLinkLayout() {
        return HomePageDimens.computeQuicklinkLayout(m_quickLinksView.getContext(), m_quickLinksView.getMeasuredWidth(), 6);
    }

    @Override
    public View getContentContainer() {
        return m_contentContainer;
    }

    @Override
    public boolean isExpanded() {

        // Without a user context or organization the feature checks are skipped and only the
        // runtime conditions below decide.
        if (getUserContext() != null && getUserContext().getOrganization() != null) {
            IPEOrganization organization = getUserContext().getOrganization();
            // The expanded state needs the fun facts feature and is ruled out by the central
            // feature.
            if (!organization.isFeatureAvailable(SupportedFeature.MYCHART_EPIC_FUN_FACTS)) {
                return false;
            }
            if(organization.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
                return false;
            }
        }

        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Expanded requires a non-branded app in landscape, menus not loading, a ready feed, no
        // overlay animation or overlay content, a closed menu and loaded features. For example,
        // opening the search panel adds a child to the overlay window, so the result is false
        // while it is shown.
        return (componentAPI == null || !componentAPI.isBrandedApp()) && (HomePageDimens.isLandscape()) && (m_menusModel.getLoadingStatus() != LiveModel.LoadingStatus.LOADING) && (m_feedView.getReadyForDisplay()) && !m_overlayWindow.animating && (m_overlayWindow.getChildCount() <= 0) && !m_menuOpen && isPersonFeaturesLoaded();
    }

    @Override
    public boolean onBackPressed() {
        //used to determine if Back was handled.
        if (m_menuOpen) {
            dismissMenu();
            return true;
        }
        if (isSearchPanelShown()) {
            closeSearchPanel(true);
            return true;
        }
        if (m_headerView.handleBackPress()) {
            return true;
        }
        // The onboarding overlay consumes Back, so it cannot be left that way.
        if(m_onboardingView != null){
            return true;
        }
        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Apps that are not self-submitted move their task to the back; with no component, or a
        // self-submitted app, false lets the host handle Back.
        if (componentAPI != null && !componentAPI.isSelfSubmittedApp()) {
            requireActivity().moveTaskToBack(true);
            return true;
        }
        return false;
    }

    @Override
    public void restorePage(boolean animate) {
        // Animated restores take 300 ms; otherwise changes apply at once.
        m_headerView.animateHeaderBackground(true, animate ? 300 : 0);
        m_quickLinksView.setSelectedPerson(m_selectedPerson);
        //Reopen the menu if it was closed for the transition
        if (m_reopenMenuPending) {
            // openMenu reattaches the kept menu view, since closeMenu was called with discardMenu
            // false.
            openMenu();
            m_reopenMenuPending = false;
        } else {
            m_quickLinksView.animateVisibility(isPersonFeaturesLoaded(), animate ? 300 : 0);
        }
        // Layout suppression from showFunFacts or reset is released.
        m_feedView.getRecyclerView().suppressLayout(false);
        updateScrollOffsets();
    }

    @Override
    public void addHeaderView(ViewGroup container, FrameLayout.LayoutParams containerParams) {
        m_overlayWindow.setContentView(container, containerParams);
    }

    @Override
    public void setHeaderAction(View.OnClickListener listener, int tintColor) {
        m_overlayWindow.addTintView(listener, tintColor);
    }

    @Override
    public void onErrorOccurred() {
        // Consumed by the next closeSearchPanel, which then skips the metric for closing without
        // redirection.
        m_menuRedirect = true;
    }

    @Override
    public void setButtonClickListener(View view, View.OnClickListener listener) {
        m_overlayWindow.addBlurView(view, listener);
    }

    @Override
    public void updateHeaderLayout() {
        // Uses the current display metrics from the window manager.
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        updateHeaderLayout(metrics);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        FragmentActivity activity = getActivity();
        if (myChartRefComponentAPI != null && activity != null) {
            // The first request passes false; onActivityResult repeats it with true after
            // returning from settings.
            myChartRefComponentAPI.requestHealthConnectBackgroundAccess(activity, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two settings request codes returned by getDeepLinkRequestCode trigger the
        // repeat request.
        if (requestCode == REQUEST_CODE_HEALTH_CONNECT || requestCode == REQUEST_CODE_BACKGROUND_ACTIVITY_BATTERY_SAVER_SETTINGS) {
            // Returning from the HealthConnect or battery saver settings, request permission again
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            FragmentActivity activity = getActivity();
            if (myChartRefComponentAPI != null && activity != null) {
                myChartRefComponentAPI.requestHealthConnectBackgroundAccess(activity, true);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every host callback in this class goes through this cast, so a non-host context fails at
        // attach.
        if (!(context instanceof IComponentHost)) {
            throw new IllegalStateException("MainViewFragment requires a component host");
        }
        m_componentHost = (IComponentHost)context;
        // The title is cleared and navigation disabled until updateHostState re-enables it.
        m_componentHost.showTitle("");
        m_componentHost.setNavigationEnabled(false);
    }

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Receivers are registered against the activity here and unregistered in onDestroy, so
        // they keep receiving while the view is destroyed and rebuilt.
        BroadcastManager.registerReceiverForAction(activity, m_personalizationReceiver, ACTION_PERSONAL_PREFERENCES_UPDATED);
        BroadcastManager.registerReceiverForAction(activity, m_patientAccessReceiver, ACTION_PATIENT_ACCESSES_UPDATED);
        BroadcastManager.registerReceiverForAction(activity, m_welcomeWizardReceiver, ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED);

        IPETheme theme = PEThemeProvider.getTheme();

        if(getActivity() instanceof AppCompatActivity && theme != null){
            // The status bar takes the theme's header background colour when the activity is an
            // AppCompatActivity.
            SystemBarsUtils.applyStatusBarColor((AppCompatActivity)getActivity(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        }

        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // A user who is not fully authenticated gets no models and no selected person;
        // setupHomePage then returns early on the null feed model.
        if(componentAPI != null && !componentAPI.isFullyAuthenticated()) {
            return;
        }
        UserContext userContext = getUserContext();
        if(userContext != null) {
            IPEPerson presetPerson = null;
            if(data != null){
                // The saved flag stops a recreated fragment from showing the overlay again.
                if(data.containsKey(KEY_ONBOARDING_HANDLED)){
                    m_overlayHandled = data.getBoolean(KEY_ONBOARDING_HANDLED);
                }
                // The saved person is looked up only when the instance state holds the overlay
                // flag, which onSaveInstanceState writes together with KEY_SAVED_PERSON when a
                // person is selected.
                // The person is matched by identifier against the current list, and no match
                // leaves presetPerson null.
                if(data.containsKey(KEY_ONBOARDING_HANDLED) && userContext.getPersonList() != null) {
                    String currentPersonId = data.getString(KEY_SAVED_PERSON);
                    //find the IPEPerson object for this id
                    for (IPEPerson person : userContext.getPersonList()) {
                        if (person.getIdentifier().equals(currentPersonId)) {
                            presetPerson = person;
                            break;
                        }
                    }
                }
            }
            // Create the LiveModel's
            Observer<Map<String, MenuItem[]>> quickLinkObserver = createQuickLinkObserver();
            // Both models come from the activity's ViewModelProvider, so they are shared with
            // other fragments of that activity and outlive configuration changes.
            m_feedViewModel = new ViewModelProvider(activity).get(FeedLiveModel.class);
            //set promoted layout if available and licensed
            IPEOrganization org = userContext.getOrganization();
            if(org != null &&  org.isFeatureAvailable(SupportedFeature.MYCHART_PERSONALIZED_HOMEPAGE) && org.isLicensedFeatureEnabled("PersonalizedHomepage")){
                m_feedViewModel.setPromotedLayout(true);
            }
            // Observed with the fragment as lifecycle owner, so updates stop after destruction.
            m_feedViewModel.observeFeed(activity, userContext).observe(this, this::onMyChartNowChanged);
            m_menusModel = new ViewModelProvider(activity).get(MenusLiveModel.class);
            // The full menus are requested so they start loading; only the quick link menus are
            // observed, and openMenu reads the full menus' current value.
            m_menusModel.getMenus(activity, userContext);
            m_menusModel.getQuickLinkMenus(activity, userContext).observe(this, quickLinkObserver);

            boolean isSinglePerson = userContext.getPersonList() != null && userContext.getPersonList().size() == 1;
            //restore the person that was selected before
            if(presetPerson != null){
                changePerson(presetPerson, true);
            } else if(!m_overlayHandled && getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE && findPresetPerson() != null) {
                changePerson(findPresetPerson(), true);
            } else if(PersonAccessHelper.getDefaultPerson(userContext) != null){
                changePerson(PersonAccessHelper.getDefaultPerson(userContext), true);
            }
            else {
                 // Requires a non-empty person list. Notification is forced only when the list
                 // holds exactly one person.
                 changePerson(userContext.getPersonList().get(0), isSinglePerson);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity may already be gone, in which case unregistering is skipped.
        Optional.ofNullable(getActivity()).ifPresent(activity -> unregisterReceivers(activity));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (m_componentHost != null) {
            m_componentHost.setToolbarVisible(false);
        }
        if (m_feedView != null) {
           // Lets the feed settle any scroll position left mid-way while away.
           m_feedView.settleScroll();
        }
        // Back from a feature that the menu opened (prepareForTransition): restorePage restores the page.
        if (m_reopenMenuPending) {
            restorePage(false);
        }
        if (m_resumeOverlayPending) {
            // Shows the lost-access dialog that was deferred while not resumed.
            showLostAccessDialog();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle data) {
        super.onSaveInstanceState(data);
        data.putBoolean(KEY_ONBOARDING_HANDLED, m_overlayHandled);
        // The person is saved only when one is selected.
        if (m_selectedPerson != null) {
            data.putString(KEY_SAVED_PERSON, m_selectedPerson.getIdentifier());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The wizard check runs in the view lifecycle's coroutine scope, so it is cancelled when
        // the view is destroyed.
        WelcomeWizardLauncher.launchWizardCheck(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), requireContext());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean handlesWindowInsets() {
        // Tells the host that this fragment applies window insets itself.
        return true;
    }

    @Override
    public void onApplyInsets(WindowInsetsCompat insets, View view) {
        // Stored for the dimension helpers; openSearchPanel reads them when its animation ends.
        HomePageDimens.setWindowInsets(insets);
        if (!m_insetsApplied) {
            m_insetsApplied = true;
            //show the content of the view
            m_rootLayout.setVisibility(View.VISIBLE);
            // Setup runs after the root becomes visible, with insets already stored.
            setupHomePage();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The header layout is updated on every insets dispatch.
        updateHeaderLayout(metrics);

        Insets bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The bottom system bar inset pads the root, while left and right insets pad the content
        // and quick links; for example a 48 px navigation bar on the right in landscape becomes 48
        // px of right padding.
        m_rootLayout.setPadding(0, 0, 0, bottomInset.bottom);
        m_contentContainer.setPadding(bottomInset.left, 0, bottomInset.right, 0);
        m_headerView.setWindowInsets(insets);
        m_quickLinkContainer.setPadding(bottomInset.left, 0, bottomInset.right, 0);

        if(!SystemBarsUtils.isEdgeToEdgeSupported()){
            Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
            // The menu's bottom margin is the tappable-element inset minus the system bar inset,
            // for example 144 - 144 = 0 when both match.
            int bottomOffset = safeInsets.bottom - bottomInset.bottom;
            FrameLayout.LayoutParams menuLayoutParams = (FrameLayout.LayoutParams)m_menuContainer.getLayoutParams();
            menuLayoutParams.bottomMargin = bottomOffset;
            m_menuContainer.setLayoutParams(menuLayoutParams);
        }

        if(isSearchPanelShown()) {
            // An open search panel keeps clear of the bottom system bar.
            m_searchPanel.setBottomMargin(bottomInset.bottom);
        }

        if(m_proxySplashView != null){
            m_proxySplashView.updateLayout();
        }

        if(m_onboardingView != null && !SystemBarsUtils.isEdgeToEdgeSupported()){
            // Without edge-to-edge support the onboarding view gets a top padding from the inset
            // helpers.
            m_onboardingView.setPadding(0, HomePageDimens.getTopInsetOffset(getContext()), 0, 0);
        }
    }

    /**
     * Sends the given search query to the search web view.
     * @param query The search query.
     * @param hideListener A listener to be invoked once the query has been handled.
     */
    @Override
    public void sendSearchQuery(String query, MyChartWebViewFragment.OnAsyncActionCompleteListener hideListener) {
        if (m_searchWebFragment == null) {
            return;
        }
        // The query is escaped because it is placed inside a single-quoted script string.
        query = escapeForJs(query);
        // The current time in milliseconds is passed as the second argument; for example the query
        // it's becomes 'it\'s' in the script.
        String evalString = "window.EpicPx.MobileIntegration.onMobileSearchQueryChanged('" + query + "', " + System.currentTimeMillis() + ");";
        // The listener runs once the script completes, which refreshSearchResults uses to hide the
        // loading overlay.
        m_searchWebFragment.evaluateScript(evalString, hideListener);
    }

    @Override
    public void closeSearchPanel(boolean animate) {
        // Ignored while the overlay animates; the open animation's end callback handles redirects
        // that arrive during it.
        if(m_headerView.searchBarView != null && m_headerView.searchBarView.searchField != null && isSearchPanelShown() && !m_overlayWindow.animating){
            Context context = getContext();
            if (context == null) {
                return;
            }

            // The metric is skipped when an error occurred or a redirect closed the panel.
            if(!m_menuRedirect && !m_menuRedirected){
                AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.MENU_CLOSED_WITHOUT_REDIRECTION);
            }
            // The error flag is consumed here, so it affects this close alone.
            m_menuRedirect = false;
            m_headerView.searchBarView.setSearchFieldFocus(false);
            // The feed shows at once, before the close animation ends.
            m_feedView.setVisibility(View.VISIBLE);

            // 350 ms when animated, instant otherwise.
            int duration = animate ? 350 : 0;
            m_overlayWindow.dismiss(duration, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //detach the web fragment
                    if (m_searchWebFragment != null) {
                        // commitAllowingStateLoss lets the removal go through even if the
                        // animation ends after the instance state was saved.
                        getChildFragmentManager().beginTransaction().remove(m_searchWebFragment).commitAllowingStateLoss();
                    }
                    // Clearing the panel here is what makes isSearchPanelShown false.
                    m_searchWebFragment = null;
                    m_searchPanel = null;
                    m_headerView.searchBarView.searchField.setText("");
                    m_headerView.animateHeaderBackground(true, 350);
                    //show the quick links view with animation
                    m_quickLinksView.animateVisibility(true, 350);
                    updateScrollOffsets();
                    m_headerView.searchBarView.setPerson(m_selectedPerson);
                    m_headerView.setEpicLogoAltTextForFunFacts(isExpanded());
                    AccessibilityUtil.setAccessibilityFocus(m_headerView.searchBarView.menuButton);
                    AccessibilityUtil.announceForAccessibility(context, R.string.wp_home_menu);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, 350);

            // The search bar leaves search mode at once, while the panel is still animating out.
            m_headerView.setSearchBarMode(false, true);
        }
    }

    //Feed action button click listener. Individual menu item action click callbacks are handled separately within feed views
    @Override
    public void openMenuAction(Context context, IPEPerson selectedPerson, MenuFeature feature) {
        // Reload and patient-switch items are matched by type; other features are matched by
        // launch URI, ignoring case.
        if (feature instanceof FeedActionButtonsControl.ReloadMenuItem) {
            refreshHomePage(context);
        } else if (feature instanceof FeedActionButtonsControl.PatientSwitchMenuItem) {
            m_headerView.tryOpenProxySwitcher();
        } else if (feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getMenuFeature(getContext()).getLaunchUri())) {
            // The menu feature opens or toggles the person menu.
            openMenu();
        } else {
            if (m_personMenuView != null) {
                // A kept menu view animates when it is shown again.
                m_personMenuView.setShouldAnimate(true);
            }
            // Both app-launch features call the same launchApp.
            if (feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getAppLaunchFeature(getContext()).getLaunchUri())) {
                IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (componentAPI != null && getContext() != null) {
                    componentAPI.launchApp(getContext());
                }
            } else if(feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getAlternateAppLaunchFeature(getContext()).getLaunchUri())) {
                IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (componentAPI != null && getContext() != null) {
                    componentAPI.launchApp(getContext());
                }
            } else if (!feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getLoadDependentFeature().getLaunchUri())
                    || (isPersonFeaturesLoaded() && m_menusModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS)) {
                // A Now menu item for a patient opens the component's fragment directly, with
                // shared element transitions.
                if (getUserContext() != null && selectedPerson instanceof IPEPatient && feature instanceof MyChartNowMenuItem) {
                    MyChartNowMenuItem nowMenuItem = (MyChartNowMenuItem) feature;
                    PatientContext pc = ContextProvider.getInstance().getPatientContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient) selectedPerson);
                    IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                    if (componentAPI != null) {
                        Fragment fragment = componentAPI.createContextFragment(pc, "", true);
                        if (fragment != null) {
                            IApplicationComponentAPI componentAPI2 = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                            if (componentAPI2 != null && context != null) {
                                componentAPI2.onPersonSelected(context, selectedPerson);
                            }
                            // Returns here so the deep link path below does not also run.
                            m_componentHost.navigateWithSharedElements(fragment, NavigationType.NEW_WORKFLOW, nowMenuItem.getSharedElements());
                            return;
                        }
                    }
                }

                // Deep link to launch the item.  This may need to switch the context to the selected person.
                if (selectedPerson == null) {
                    // Falls back to the page's selected person when the caller gave none.
                    selectedPerson = m_selectedPerson;
                }

                IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                if (deepLinkAPI != null) {
                    Map<DeepLinkParam, String> parameters = new HashMap<>();
                    parameters.put(DeepLinkParam.WprId, selectedPerson.getIdentifier());
                    Set<DeepLinkOption> tags = new HashSet<>();
                    tags.add(DeepLinkOption.SwitchPersonContext);
                    // Deep links switch to the person's context and wait for security before
                    // opening.
                    tags.add(DeepLinkOption.AwaitSecurity);
                    deepLinkAPI.handleDeepLink(getActivity(), feature.getLaunchUri(), parameters, tags);
                }
            }
        }
    }

    @Override
    public void showFunFacts() {
        // Layout stays suppressed while the feed scrolls to the top. expand, restorePage or the
        // scroll listener release it.
        m_feedView.getRecyclerView().suppressLayout(true);
        RecyclerView.LayoutManager layoutManager = m_feedView.getRecyclerView().getLayoutManager();
        Objects.requireNonNull(layoutManager);
        // The cast assumes the feed uses a LinearLayoutManager; requireNonNull fails fast when no
        // layout manager is set.
        if (((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() == 0) {
            //the first item is already showing
            m_headerView.showFunFacts();
            return;
        }
        //wait for the feed to stop scrolling before showing fun facts
        RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts once the scroll settles.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Expanded is checked again, since it may have changed during the scroll.
                    if (isExpanded()) {
                        m_headerView.showFunFacts();
                    } else {
                        m_feedView.getRecyclerView().suppressLayout(false);
                    }
                    // The listener removes itself, so it acts on one idle event.
                    m_feedView.getRecyclerView().removeOnScrollListener(this);
                }
            }
        };
        m_feedView.getRecyclerView().addOnScrollListener(listener);
        // Starts the scroll that the listener waits for.
        scrollFeedToTop();
    }

    /**
     * Checks whether the selected person is still accessible.
     */
    private void refreshPatientAccesses() {
        // Called by the patient access receiver.
        checkPersonAccess();
    }

    /**
     * Completion listener for search queries; the location argument is not read.
     */
    private void hideSearchPanel(Object location) {
        if (m_searchPanel != null) {
            m_searchPanel.hideLoadingOverlay();
        }
    }

    private void updateHeaderLayout(DisplayMetrics metrics) {
        // Same pivot rule as in setupHomePage: screen centre plus background overflow.
        int pivotPoint = metrics.widthPixels / 2 + HomePageDimens.getBackgroundImageOverflowWidth(requireContext());
        int size = HomePageDimens.getNavIconSize(getContext());
        m_quickLinksView.setAnimationPivot(m_headerView.getHeaderLabelBottom(), pivotPoint, size);
        // Re-applies the stored collapse value so header and quick links match the new layout.
        onCollapseChanged(m_slideOffset);
    }

    private void onMenuBackdropClick(View view) {
        dismissMenu();
    }

    private void updateMarginAnimation(ViewGroup.MarginLayoutParams params, ViewGroup.MarginLayoutParams contentParams, ValueAnimator animation) {
        // Quick links sit below the top bar plus the animated offset, while the feed moves by the
        // offset alone.
        int animatedValue = (Integer) animation.getAnimatedValue();
        params.topMargin = m_headerView.getTopBarHeight() + animatedValue;
        contentParams.topMargin = animatedValue;
        m_quickLinksView.setLayoutParams(params);
        m_feedView.setLayoutParams(contentParams);
    }

    /**
     * Handler for when a person is selected.
     * @param person The selected person.
     */
    @Override
    public void selectPerson(IPEPerson person) {
        // Selection runs through changePerson, which updates the models before the views here.
        onPersonSelected(person);
        m_headerView.bindPerson(person);
        //update the person on the QuickLinkView items
        m_quickLinksView.setSelectedPerson(person);
        //leave the quick links alone while the proxy switcher is open
        if (!m_headerView.isProxySwitcherOpen()) {
            //show quick links view only if it is already visible
            m_quickLinksView.animateVisibility(m_quickLinksView.getVisibility() == View.VISIBLE && isPersonFeaturesLoaded(), 300);
        }
        if(m_personMenuView != null){
            // A kept menu view follows the new selection.
            m_personMenuView.refreshSelectedPerson();
        }
    }

    @Override
    public void onCollapseChanged(float slideValue) {
        // Compares against exactly 1, the fully open value.
        if (m_menuOpen && m_slideOffset == 1) {
            // Ignore updates once the menu is fully open.
            return;
        }
        m_slideOffset = slideValue;
        m_quickLinksView.setCollapseProgress(slideValue);
        m_headerView.setCollapseProgress(slideValue);
    }

    @Override
    public void onMenuSlide(float progress) {
        if (progress > 0) {
            // The header grows to the progress plus four general margins, for example 250.7 with a
            // margin of 8 gives 250 + 32 = 282 px.
            m_headerView.setHeaderHeight(((int) progress + (HomePageDimens.getGeneralMargin(getContext())*4)), true);
        }
        int expandedHeight = m_headerView.getExpandedHeight();
        int adjustedProgress = (int)progress + m_headerView.getTopBarHeight();
        // The expanded offset is the larger of progress plus top bar height and the header's
        // expanded height, for example progress 0, top bar 120 and expanded 400 give 400, while
        // progress 500 gives 620.
        m_feedView.setFullyExpandedOffset(Math.max(adjustedProgress, expandedHeight));
    }

    @Override
    public void onMenuOpened() {
    }

    @Override
    public void dismissMenu() {
        // Discards the menu and animates the quick links back.
        closeMenu(true, true);
    }

    @Override
    public void clearSearchFocus() {
        SearchBarView searchBar = m_headerView.searchBarView;
        // Clears focus only when both the search bar and its field exist.
        if (searchBar != null && searchBar.searchField != null) {
            searchBar.setSearchFieldFocus(false);
        }
    }

    @Override
    public void launchDeepLink(Context context, IPEPerson person, String deepLinkUrl, String remoteOrgId) {
        if (person == null) {
            // Falls back to the selected person when the caller gave none.
            person = m_selectedPerson;
        }

        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        if(deepLinkAPI != null) {
            Map<DeepLinkParam, String> parameters = new HashMap<>();
            parameters.put(DeepLinkParam.WprId, person.getIdentifier());
            if(!StringUtils.isNullOrEmpty(remoteOrgId)) {
                // The remote organization id is added only when non-empty.
                parameters.put(DeepLinkParam.RemoteOrgId, remoteOrgId);
            }
            Set<DeepLinkOption> tags = new HashSet<>();
            tags.add(DeepLinkOption.SwitchPersonContext);
            tags.add(DeepLinkOption.AwaitSecurity);

            // Matched ignoring case; review links show a warning before launching.
            if(StringUtils.contains(deepLinkUrl, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString(), true)) {
                IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if(applicationComponentAPI != null) {
                    String warningParagraph1 = getResources().getString(R.string.wp_app_review_warning_message_p1, getResources().getString(R.string.wp_app_review_android_store_name));
                    String warningParagraph2 = getResources().getString(R.string.wp_app_review_warning_message_p2, applicationComponentAPI.getAppDisplayName(context));
                    String warningParagraph3 = getResources().getString(R.string.wp_app_review_warning_message_p3);
                    // The three paragraphs are separated by blank lines.
                    String mobileReviewWarningMessage = warningParagraph1 + "\n\n" + warningParagraph2 + "\n\n" + warningParagraph3;
                    AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlert(context, null, getResources().getString(R.string.wp_core_generic_warning), mobileReviewWarningMessage, false);
                    alertDialogFragment.setOkButton(context, (dialogInterface, which) -> {
                        // The deep link launches only after the user confirms with OK.
                        launchDeepLinkWithOption(deepLinkAPI, deepLinkUrl, parameters, tags, dialogInterface, which);
                    });
                    alertDialogFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), null);
                    // Without the application component the review link is not launched at all.
                    return;
                }
            } else {
                IDeepLink deepLink = deepLinkAPI.parseDeepLink(deepLinkUrl);
                // The deep link gets its own copy of the parameters.
                deepLink.setParameters(new HashMap<>(parameters));
                deepLink.setTags(tags);
                // This fragment and the settings request code are passed along; onActivityResult
                // handles the two settings codes.
                deepLinkAPI.openDeepLinkInFragment(getActivity(), deepLink, getDeepLinkRequestCode(deepLink), this);
            }
        }
    }

    @Override
    public void onRedirectRequested() {
        // The flag is set before closing, so closeSearchPanel skips its metric; if the panel is
        // still animating open, the show animation's end callback closes it.
        m_menuRedirected = true;
        closeSearchPanel(false);
    }

    @Override
    public int getOverlayColor() {
        // The same translucent white as the blurred backdrop of the menu.
        return Color.argb(175, 250, 250, 250);
    }

    @Override
    public void onHeaderLabelsChanged() {
        // The quick links open from just below the header labels, so their pivot follows them.
        if (m_quickLinksView != null) {
            // Uses the resources' display metrics for the screen width, then recomputes the pivot
            // as in setupHomePage.
            int pivotPoint = getResources().getDisplayMetrics().widthPixels / 2 + HomePageDimens.getBackgroundImageOverflowWidth(requireContext());
            m_quickLinksView.setAnimationPivot(m_headerView.getHeaderLabelBottom(), pivotPoint, HomePageDimens.getNavIconSize(getContext()));
        }
    }

    @Override
    public void reset() {
        // Suppresses feed layout while showing the feed; expand or restorePage release it.
        m_feedView.getRecyclerView().suppressLayout(true);
        m_feedView.setVisibility(View.VISIBLE);
    }

    /**
     * Handler for when Refresh is requested. Reloads the quick link menus if they didn't load successfully.
     * @param context Context passed to the HomePage component API.
     */
    private void refreshHomePage(@NonNull Context context) {
        // Menus are reloaded only when they did not load successfully, and the feed is marked not
        // ready until the quick link observer fires.
        if (m_menusModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS && getUserContext() != null) {
            m_feedView.setReadyForDisplay(false);
            // The third argument requests a fresh load instead of cached data.
            m_menusModel.getQuickLinkMenus(requireContext(), getUserContext(), true);
        }
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI != null) {
            // The feed is invalidated through the component, when one is registered.
            homePageComponentAPI.invalidateHomePageFeed(context);
        }
    }
}
