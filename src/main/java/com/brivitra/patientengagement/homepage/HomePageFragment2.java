/*
 * Hosts a home page made of a header, a web view child fragment that shows the main content, an
 * error overlay that can replace it, and a slide-in menu drawn over a blurred copy of the content.
 * Setup runs in stages. onAttach takes the component host and disables its navigation. onCreate
 * loads the activity-scoped menus model, picks a person and registers a broadcast receiver.
 * onCreateView inflates the layout and keeps it invisible. onViewCreated adds the web view
 * fragment. The first onApplyInsets call shows the layout and runs initializeHomePage. The
 * fragment also answers callbacks from the header, quick links, menu actions and the web view's
 * error listener, all of which share the menuOpen, pendingMenuOpen, menuView and blurView state.
 */
package com.brivitra.patientengagement.homepage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralHomepageWebViewFragment;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralHomepageWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.ErrorFeedCell;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.header.BlurBackdropView;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.header.HeaderListener;
import com.brivitra.patientengagement.homepage.header.OverlayWindow;
import com.brivitra.patientengagement.homepage.menu.HomePageMenuView;
import com.brivitra.patientengagement.homepage.menu.MenuActionListener;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Acts as the listener for its own header, quick links, menu and web view, so those views call
 * back into the same menu and overlay state held here.
 */
public class HomePageFragment2 extends Fragment
        implements HeaderListener, QuickLinkListener, MenuActionListener,
        IComponentFragment, MyChartCentralHomepageWebViewFragment.IOnMyChartCentralHomepageErrorListener {

    private FrameLayout rootLayout;
    private FrameLayout contentLayout;
    /**
     * Holds the web view fragment and trades visibility with errorOverlay. One is VISIBLE while
     * the other is INVISIBLE.
     */
    private ConstraintLayout webViewContainer;
    private FrameLayout errorOverlay;
    private FrameLayout menuContainer;
    /**
     * Parent of the blurred backdrop. openMenu inserts a fresh BlurBackdropView at index 0 each
     * time, and the fade-out in hideMenu removes it.
     */
    private FrameLayout blurHolder;
    private BlurBackdropView blurView;
    private HeaderView header;
    /**
     * Its public animating flag is the one animation state read by isAnimating and
     * prepareForTransition and written by setAnimating.
     */
    private OverlayWindow overlayWindow;
    /**
     * Survives an unlogged close so a pending reopen can reuse it. A logged close sets it to null,
     * and openMenu also rebuilds it when the selected person's identifier differs.
     */
    private HomePageMenuView menuView;
    /**
     * Stays null if the inflated error layout is not an ErrorFeedCell.
     */
    private ErrorFeedCell errorCell;

    /**
     * Set in onAttach, which throws unless the context implements IComponentHost, so later
     * lifecycle code can use it without a null check.
     */
    private IComponentHost componentHost;
    /**
     * Stays null when onCreate returns early (no activity, not fully authenticated, or no user
     * context). Later methods such as showWebContent, setPerson and prepareForTransition
     * dereference it directly.
     */
    private MenusLiveModel menusModel;

    /**
     * The selected person whose menu, deep-link WprId and patient context are used. It is only
     * changed through setPerson, which also tells menusModel.
     */
    private IPEPerson person;
    /**
     * Created in onViewCreated only when a user context is present. Otherwise no web content
     * fragment is added and showWebContent skips markHomepageLoaded.
     */
    private MyChartCentralHomepageWebViewFragment webViewFragment;

    /**
     * Makes the show-and-initialize step in onApplyInsets run only on the first insets pass,
     * although insets can arrive many times.
     */
    private boolean insetsApplied;
    /**
     * True from the end of openMenu until hideMenu starts. openMenu, onBackPressed and
     * prepareForTransition branch on it.
     */
    private boolean menuOpen;
    /**
     * Set by prepareForTransition when it closes an open menu. The next restorePage call reopens the
     * menu and clears it.
     */
    private boolean pendingMenuOpen;

    /**
     * Registered in onCreate for a single action and unregistered in onDestroy. When that
     * link-created broadcast arrives, it switches from the error overlay back to the web content.
     */
    private final BroadcastReceiver linkCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check on getAction guards the equals call. Intents with any other action
            // are ignored.
            if (intent.getAction() != null && intent.getAction().equals("com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED")) {
                showWebContent();
            }
        }
    };

    /**
     * Both casts assume MarginLayoutParams. The null check makes this a no-op before onCreateView
     * has found the views. The same margin goes on errorOverlay so the error cell lines up with
     * the web content below the header.
     */
    private void applyTopMargin(int margin) {
        if (webViewContainer != null) {
            ((ViewGroup.MarginLayoutParams) webViewContainer.getLayoutParams()).topMargin = margin;
            ((ViewGroup.MarginLayoutParams) errorOverlay.getLayoutParams()).topMargin = margin;
        }
    }

    /**
     * Runs once, from the first onApplyInsets call. It does nothing when the user context, its
     * user or its organization is missing, so the header then stays unbound and the host's
     * navigation stays disabled.
     */
    private void initializeHomePage() {
        if (getUserContext() == null || getUserContext().getUser() == null || getUserContext().getOrganization() == null) {
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Aspect ratio comes from the current display metrics. onConfigurationChanged repeats this
        // so HomePageDimens follows rotation.
        HomePageDimens.setAspectRatio(displayMetrics);
        header.setHeaderListener(this);
        header.setQuickLinksListener(this);
        header.bindUserContext(getUserContext(), person);
        header.setMenu(menusModel);
        header.hideExpandedHeader();
        // One feedFailure error item backs the overlay cell. Its menu-style buttons come back
        // through openMenuAction, where the reload item calls showWebContent.
        ErrorFeedItem errorFeedItem = new ErrorFeedItem(ErrorFeedItem.ErrorType.feedFailure);
        // -1 as an int ARGB value is 0xFFFFFFFF, opaque white. It is the fallback when no current
        // theme is set.
        int brandedColor = -1;
        if (ContextProvider.getCurrentTheme() != null) {
            brandedColor = ContextProvider.getCurrentTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
        }
        errorOverlay.setBackgroundColor(brandedColor);
        // errorCell can be null if the inflated layout was not an ErrorFeedCell. This call assumes
        // it was bound in onCreateView.
        errorCell.bindWithMenu(errorFeedItem, this, person);
        // Uses the header's top bar height as the top margin for the web content, error overlay
        // and overlay window.
        setContentTopMargin(header.getTopBarHeight());
        if (AccessibilityUtil.isAccessibilityEnabled(requireActivity())) {
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_welcome, getUserContext().getUser().getNickname(requireContext(), true), getUserContext().getOrganization().getMyChartBrandName()));
        }
        rootLayout.setBackgroundColor(getUserContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        // Called last, so the host regains navigation only after the header and content are bound.
        syncHostState();
    }

    /**
     * Returns true for every status other than LOADING and FAILED, so an unknown or finished
     * status counts as loaded. Requires person to be non-null.
     */
    private boolean isFeatureLoaded() {
        return (person.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING || person.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) ? false : true;
    }

    /**
     * OK-button handler of the app-review warning. The dialog and button index are ignored, and
     * the deep link runs with the parameters captured when the dialog was built.
     */
    private void onAppReviewConfirmed(IDeepLinkComponentAPI deepLinkAPI, String featureURI, Map<DeepLinkParam, String> param, Set<DeepLinkOption> option, DialogInterface dialog, int which) {
        deepLinkAPI.handleDeepLink(getActivity(), featureURI, param, option);
    }

    /**
     * Tapping the blurred backdrop closes the menu as a logged close, the same as dismissMenu.
     */
    private void onBlurClicked(View view) {
        dismissMenu();
    }

    /**
     * Ignores the map and checks the model's status instead, so a failed menu load switches to the
     * error overlay. Successful updates change nothing here.
     */
    private void onMenusChanged(Map<String, MenuGroup[]> allMenuGroups) {
        if (menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
            onHomepageError();
        }
    }

    /**
     * Reads the parcelable from the arguments on every call rather than caching it. It is null for
     * a fragment built without newInstance.
     */
    private UserContext getUserContext() {
        if (getArguments() == null || !getArguments().containsKey("HomePageFragment_UserContext")) {
            return null;
        }
        return getArguments().getParcelable("HomePageFragment_UserContext");
    }

    /**
     * Stores the user context under the key that getUserContext reads. The preset person's
     * identifier is stored only when a person is given.
     */
    public static Fragment newInstance(UserContext userContext, @Nullable IPEPerson preSelectedPerson) {
        Fragment fragment = new HomePageFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelable("HomePageFragment_UserContext", userContext);
        if (preSelectedPerson != null) {
            bundle.putString("HomePageFragment_PRESET_PERSON_ID", preSelectedPerson.getIdentifier());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Works as a toggle. If the menu is already open, or there is no person or no menus, it calls
     * dismissMenu instead. While features are still loading or have failed, it returns without
     * opening.
     */
    private void openMenu() {
        // Collapses the proxy switcher before any early return, so tapping the menu always closes
        // it.
        header.collapseProxySwitcher(false);
        if (menuOpen || person == null || getMenusForUser() == null) {
            dismissMenu();
            return;
        }
        if (!isFeatureLoaded()) {
            return;
        }
        HomePageMenuView homePageMenuView = menuView;
        // Reuses the cached view only when it belongs to the same person, compared
        // case-insensitively by identifier. For example, after setPerson switches to another
        // person, the next open builds a new view.
        if (homePageMenuView == null || !homePageMenuView.getSelectedPerson().getIdentifier().equalsIgnoreCase(person.getIdentifier())) {
            if (getUserContext() == null) {
                return;
            }
            Map<String, MenuGroup[]> allMenuGroups = menusModel.getMenus(requireContext(), getUserContext()).getValue();
            // A person without an entry gets an empty array rather than null, so the menu view
            // still opens with no groups.
            MenuGroup[] menuGroups = (allMenuGroups == null || !allMenuGroups.containsKey(person.getIdentifier())) ? null : allMenuGroups.get(person.getIdentifier());
            if (menuGroups == null) {
                menuGroups = new MenuGroup[0];
            }
            Map<String, String> menuTitles = menusModel.getMenuTitles();
            String menuTitle = (menuTitles == null || !menuTitles.containsKey(person.getIdentifier())) ? "" : StringUtils.sanitize(menuTitles.get(person.getIdentifier()));
            menuView = new HomePageMenuView(requireContext(), getUserContext(), person, menuGroups, menuTitle, this);
            // MENU_OPEN is logged only when a view is built. A reopen that reuses the kept view
            // after prepareForTransition logs nothing.
            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_OPEN, ""));
        }
        // A new backdrop is made on every open even though the previous one may still be fading
        // out. hideMenu's listener compares identities so it clears only its own backdrop.
        blurView = new BlurBackdropView(getContext());
        blurHolder.addView(blurView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        blurView.setOnClickListener(view -> onBlurClicked(view));
        blurView.setFocusable(false);
        blurView.setFocusableInTouchMode(false);
        blurView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Blurs the content container with radius 20 and a white tint at alpha 175 of 255, about
        // 69% opacity. getOverlayColor returns the same color.
        blurView.startBlur(getContentContainer(), 20.0f, Color.argb(175, 250, 250, 250));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
        // In landscape the menu starts below the top bar, leaving the header visible. In portrait
        // a margin of 0 lets it cover the header.
        layoutParams.topMargin = HomePageDimens.isLandscape() ? header.getTopBarHeight() : 0;
        menuContainer.setLayoutParams(layoutParams);
        menuContainer.addView(menuView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Set before animateOpen so a callback during the animation already sees the menu as open.
        menuOpen = true;
        menuView.animateOpen();
    }

    /**
     * Does nothing unless the menu is open. shouldLogMenuClose separates a user close
     * (dismissMenu, true) from a transition close (prepareForTransition, false).
     */
    private void hideMenu(boolean shouldLogMenuClose) {
        if (menuOpen) {
            menuOpen = false;
            if (menuView != null) {
                // Hides the soft keyboard first, since the menu view, which can hold a search
                // query, is being detached.
                View currentFocusedView = requireActivity().getCurrentFocus();
                if (currentFocusedView != null) {
                    ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                }
                menuContainer.removeView(menuView);
                // A logged close drops the view, so the next open rebuilds it. An unlogged close
                // from prepareForTransition keeps menuView, so the pending reopen reuses it with its
                // state.
                if (shouldLogMenuClose) {
                    // Logs the menu's search text with the close event before the view reference
                    // is dropped.
                    HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_CLOSED, menuView.getSearch()));
                    menuView = null;
                }
                if (blurView != null) {
                    // Captured in a local so the animation listener acts on this backdrop even if
                    // openMenu replaces blurView during the 200 ms fade.
                    BlurBackdropView backdrop = blurView;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(backdrop, "alpha", 1.0f, 0.0f);
                    animator.setDuration(200L);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            backdrop.release();
                            blurHolder.removeView(backdrop);
                            // Only clears the field when no newer backdrop has been created since
                            // this fade started.
                            if (backdrop == blurView) {
                                blurView = null;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    animator.start();
                }
                // Moves accessibility focus back to the header so screen-reader users are not left
                // on a removed view.
                header.requestHeaderAccessibilityFocus();
                if (AccessibilityUtil.isAccessibilityEnabled(requireActivity())) {
                    rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_closed_menu));
                }
            }
        }
    }

    private void unregisterLinkReceiver(Context context) {
        BroadcastManager.unregisterReceiver(context, linkCreatedReceiver);
    }

    /**
     * Re-enables the navigation that onAttach turned off. The host content is refreshed only when
     * location monitoring is off.
     */
    private void syncHostState() {
        boolean locationMonitoringEnabled = componentHost.isLocationMonitoringEnabled();
        componentHost.setNavigationEnabled(true);
        if (!locationMonitoringEnabled) {
            componentHost.refreshHostContent();
        }
    }

    /**
     * Returns null when there is no user context, no model, or the menus map is null or empty.
     * openMenu treats all of these as having no menus and does not open.
     */
    private Map<String, MenuGroup[]> getMenusForUser() {
        Map<String, MenuGroup[]> menusForUser = null;
        UserContext userContext = getUserContext();
        if (userContext != null) {
            MenusLiveModel menusLiveModel = menusModel;
            if (menusLiveModel != null) {
                androidx.lifecycle.LiveData<Map<String, MenuGroup[]>> menusLiveData = menusLiveModel.getMenus(requireContext(), userContext);
                if (menusLiveData != null && menusLiveData.getValue() != null && menusLiveData.getValue().size() > 0) {
                    menusForUser = menusLiveData.getValue();
                }
            }
        }
        return menusForUser;
    }

    @Override
    public void onHomepageError() {
        // INVISIBLE rather than GONE keeps the web view's layout, so switching back in
        // showWebContent does not re-measure it.
        webViewContainer.setVisibility(View.INVISIBLE);
        errorOverlay.setVisibility(View.VISIBLE);
    }

    private Observer<Map<String, MenuGroup[]>> createMenusObserver() {
        return menus -> onMenusChanged(menus);
    }

    /**
     * Reached from the link-created broadcast and from the error cell's reload item. It retries
     * the menu fetch unless the last load succeeded, then shows the web content again.
     */
    private void showWebContent() {
        if (menusModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS && getUserContext() != null) {
            menusModel.getMenus(requireContext(), getUserContext());
        }
        if (webViewFragment != null) {
            webViewFragment.markHomepageLoaded();
        }
        errorOverlay.setVisibility(View.INVISIBLE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void scrollFeedToTop() {
    }

    @Override
    public boolean onBackPressed() {
        // Priority order: close the menu, then let the header handle the press, then send the task
        // to the background unless the app is self-submitted. Returning false lets the host handle
        // back.
        if (menuOpen) {
            dismissMenu();
            return true;
        } else if (header.handleBackPress()) {
            return true;
        } else {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // A null application API also falls through to false, leaving back handling to the
            // host.
            if (applicationComponentAPI != null && !applicationComponentAPI.isSelfSubmittedApp()) {
                requireActivity().moveTaskToBack(true);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onHostShown() {
    }

    /** True, as for the home page: it applies the window insets itself (onApplyInsets), which sets it up. */
    @Override
    public boolean handlesWindowInsets() {
        return true;
    }

    @Override
    public HomePageDimens.ItemLayout getQuickLinkLayout() {
        // A zero-sized quick-link layout: width 0, no positions and a count of 0.
        return new HomePageDimens.ItemLayout(0.0f, new float[0], 0);
    }

    /**
     * The animate value is not read; any call while a reopen is pending reopens the menu.
     */
    @Override
    public void restorePage(boolean animate) {
        // openMenu toggles, but the unlogged close already set menuOpen to false, so this call
        // opens the menu. When the selected person is unchanged, it reuses the kept menuView.
        if (pendingMenuOpen) {
            openMenu();
            pendingMenuOpen = false;
        }
    }

    @Override
    public void showFunFacts() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean prepareForTransition() {
        // Refuses the transition while menus are still loading or the overlay window is
        // mid-animation. The host gets false and nothing is changed.
        if (menusModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING || overlayWindow.animating) {
            return false;
        }
        // Close an open menu now and reopen it once loading finishes
        if (menuOpen) {
            pendingMenuOpen = true;
            // An unlogged close keeps menuView, so restorePage brings back the same view without a
            // new MENU_OPEN event.
            hideMenu(false);
        }
        return true;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public boolean supportsOverlay() {
        return true;
    }

    @Override
    public void setAnimating(boolean animating) {
        // Shares this flag with prepareForTransition and isAnimating through overlayWindow.
        overlayWindow.animating = animating;
    }

    @Override
    public void addHeaderView(ViewGroup group, FrameLayout.LayoutParams params) {
        overlayWindow.setContentView(group, params);
    }

    @Override
    public void setButtonClickListener(View button, final View.OnClickListener clickListener) {
        overlayWindow.addBlurView(button, clickListener);
    }

    @Override
    public View getContentContainer() {
        return contentLayout;
    }

    @Override
    public void onPersonSelected(IPEPerson person) {
        // Also updates menusModel's selected person. The menu view is rebuilt lazily on the next
        // openMenu.
        setPerson(person);
    }

    @Override
    public void setContentTopMargin(int headerTopMargin) {
        // Moves the web content and error overlay first, then sizes the overlay window to fill the
        // rest of the root. For example, with a root 2000 px tall and a 300 px margin, the window
        // gets a 300 px top margin and a height of 1700 px.
        applyTopMargin(headerTopMargin);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlayWindow.getLayoutParams();
        params.topMargin = headerTopMargin;
        params.height = rootLayout.getHeight() - headerTopMargin;
        overlayWindow.setLayoutParams(params);
    }

    @Override
    public int getOverlayColor() {
        // The same translucent white as the blurred backdrop of the menu.
        return Color.argb(175, 250, 250, 250);
    }

    @Override
    public void onHeaderLabelsChanged() {
        // The header's height is reported through setContentTopMargin; nothing here sits below the
        // labels themselves.
    }

    @Override
    public void updateHeaderLayout() {
    }

    @Override
    public void onMenuOpened() {
    }

    @Override
    public void onMenuSlide(float progress) {
    }

    /**
     * A null person falls back to the selected one. The deep link always carries that person's
     * identifier as WprId, adds RemoteOrgId only when non-empty, and asks the handler to wait for
     * security.
     */
    @Override
    public void launchDeepLink(Context context, @Nullable IPEPerson person, String featureURI, String remoteOrgId) {
        if (person == null) {
            person = this.person;
        }
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null) {
            Map<DeepLinkParam, String> paramMap = new HashMap<>();
            paramMap.put(DeepLinkParam.WprId, person.getIdentifier());
            if (!StringUtils.isNullOrEmpty(remoteOrgId)) {
                paramMap.put(DeepLinkParam.RemoteOrgId, remoteOrgId);
            }
            Set<DeepLinkOption> option = new HashSet<>();
            option.add(DeepLinkOption.AwaitSecurity);

            // The app-review feature, matched case-insensitively, gets a confirmation dialog
            // first. Every other URI is handed straight to the deep-link handler.
            if (StringUtils.areEqual(featureURI, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString(), true)) {
                IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (applicationComponentAPI == null) {
                    return;
                }
                // Three message parts joined by blank lines. The first names the store and the
                // second names the app's display name.
                String warningText = getResources().getString(R.string.wp_app_review_warning_message_p1, getResources().getString(R.string.wp_app_review_android_store_name)) + "\n\n" + getResources().getString(R.string.wp_app_review_warning_message_p2, applicationComponentAPI.getAppDisplayName(context)) + "\n\n" + getResources().getString(R.string.wp_app_review_warning_message_p3);
                AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlert(context, null, getResources().getString(R.string.wp_core_generic_warning), warningText, Boolean.FALSE);
                dialog.setOkButton(context, (dialogInterface, which) -> onAppReviewConfirmed(deepLinkAPI, featureURI, paramMap, option, dialogInterface, which));
                // Requires the context to be an AppCompatActivity, because the dialog is shown
                // through its support fragment manager.
                dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
            } else {
                deepLinkAPI.handleDeepLink(getActivity(), featureURI, paramMap, option);
            }
        }
    }

    /**
     * Keeps this fragment and menusModel on the same person. The identifier comparison in openMenu
     * relies on it.
     */
    public void setPerson(IPEPerson person) {
        this.person = person;
        menusModel.setSelectedPerson(person);
    }

    @Override
    public boolean isAnimating() {
        return overlayWindow.animating;
    }

    @Override
    public void animateTo(int duration, long delay, Animation.AnimationListener listener, boolean animated) {
        overlayWindow.showAnimated(duration, delay, listener, animated);
    }

    @Override
    public void dismissMenu() {
        // The user-facing close, which logs MENU_CLOSED and drops menuView so the next open starts
        // fresh.
        hideMenu(true);
    }

    @Override
    public void animateHeader(boolean shifted, int offset) {
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        overlayWindow.setPadding(left, top, right, bottom);
    }

    @Override
    public void animateAlpha(int duration, Animation.AnimationListener listener, int contentDuration) {
        overlayWindow.dismiss(duration, listener, contentDuration);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void collapse() {
    }

    @Override
    public void expand() {
    }

    @Override
    public void setHeaderAction(View.OnClickListener clickListener, int tintColor) {
        overlayWindow.addTintView(clickListener, tintColor);
    }

    /**
     * The host must implement IComponentHost or attaching throws. The title is blanked and
     * navigation stays off until initializeHomePage calls syncHostState.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
            componentHost.showTitle("");
            componentHost.setNavigationEnabled(false);
            return;
        }
        throw new IllegalStateException("MyChartCentralMainViewFragment requires a component host");
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        HomePageDimens.setAspectRatio(displayMetrics);
        // Closes the menu as a logged close, since its top margin and blur were set for the
        // previous orientation.
        dismissMenu();
        header.collapseProxySwitcher(false);
    }

    /**
     * Each early return leaves menusModel null and the broadcast receiver unregistered. The
     * application API being absent does not block setup, only a non-fully-authenticated state
     * does.
     */
    @Override
    public void onCreate(Bundle bundle) {
        final FragmentActivity activity;
        super.onCreate(bundle);
        activity = getActivity();
        if (activity == null) {
            return;
        }
        if (getActivity() instanceof AppCompatActivity) {
            SystemBarsUtils.applyStatusBarColor((AppCompatActivity) getActivity(), Color.WHITE);
        }
        final Observer<Map<String, MenuGroup[]>> observer = createMenusObserver();
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationAPI != null && !applicationAPI.isFullyAuthenticated()) {
            return;
        }
        if (getUserContext() == null) {
            return;
        }
        // Scoped to the activity, so other fragments of the same activity share this menus model
        // and its loaded data.
        menusModel = new ViewModelProvider(activity).get(MenusLiveModel.class);
        UserContext userContext = getUserContext();
        Objects.requireNonNull(userContext);
        // The observer is tied to this fragment's lifecycle, so menu updates, and with them
        // onHomepageError on failure, stop after the fragment is destroyed.
        menusModel.getMenus(activity, userContext).observe(this, observer);
        // Prefers the default person from PersonAccessHelper. Otherwise it takes the first entry
        // of the user context's person list, and if both are null, person stays unset.
        if (PersonAccessHelper.getDefaultPerson(getUserContext()) != null) {
            setPerson(PersonAccessHelper.getDefaultPerson(getUserContext()));
        } else if (getUserContext().getPersonList() != null) {
            setPerson(getUserContext().getPersonList().get(0));
        }
        BroadcastManager.registerReceiverForAction(activity, linkCreatedReceiver, "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's view IDs must match the casts below: FrameLayouts for root, content, menu
        // and blur holder, and a ConstraintLayout for the web view container.
        rootLayout = (FrameLayout) inflater.inflate(R.layout.wp_mychart_central_hmp_main, container, false);
        contentLayout = rootLayout.findViewById(R.id.wp_content);
        webViewContainer = rootLayout.findViewById(R.id.wp_webview_content);
        header = rootLayout.findViewById(R.id.wp_header);
        menuContainer = rootLayout.findViewById(R.id.wp_menu_content);
        blurHolder = rootLayout.findViewById(R.id.wp_blur_holder);
        errorOverlay = rootLayout.findViewById(R.id.wp_error_overlay);
        overlayWindow = rootLayout.findViewById(R.id.wp_overlay_window);
        View feedErrorView = LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.wp_hmp_feed_error, errorOverlay, false);
        if (feedErrorView instanceof ErrorFeedCell) {
            errorCell = (ErrorFeedCell) feedErrorView;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            errorOverlay.addView(feedErrorView, params);
        }
        // Kept invisible until the first onApplyInsets, so nothing is shown before the header is
        // bound and margins are set.
        rootLayout.setVisibility(View.INVISIBLE);
        if (!(getActivity() == null || getActivity().getWindow() == null)) {
            // Reuses a clone of the exit shared-element transition as the reenter transition.
            getActivity().getWindow().setSharedElementReenterTransition(getActivity().getWindow().getSharedElementExitTransition().clone());
        }
        ViewCompat.setAccessibilityDelegate(header, new AccessibilityDelegateCompat());
        if (SystemBarsUtils.isEdgeToEdgeSupported()) {
            // Registered only when edge-to-edge is supported. Returning the insets unconsumed lets
            // child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    HomePageFragment2.this.onApplyInsets(insets, v);
                    return insets;
                }
            });
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The context may already be gone at this point, in which case unregistering is skipped.
        Optional.ofNullable(getContext()).ifPresent(context -> unregisterLinkReceiver(context));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (componentHost != null) {
            // Hidden on every resume, since the host may have shown its toolbar for another
            // screen.
            componentHost.setToolbarVisible(false);
        }
    }

    @Override
    public void onApplyInsets(WindowInsetsCompat insets, View v) {
        // HomePageDimens receives every insets update, not only the first.
        HomePageDimens.setWindowInsets(insets);
        if (!insetsApplied) {
            insetsApplied = true;
            rootLayout.setVisibility(View.VISIBLE);
            initializeHomePage();
        }
        // The root is padded for the bottom system bar and the content for the left and right
        // bars. The top inset goes to the header instead.
        rootLayout.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
        contentLayout.setPadding(insets.getInsets(WindowInsetsCompat.Type.systemBars()).left, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).right, 0);
        header.setWindowInsets(insets);

        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (SystemBarsUtils.isEdgeToEdgeSupported()) {
            Insets insetBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            Insets tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
            // Extra bottom margin for the menu: the tappable-element inset minus the system-bar
            // inset. For example, with both at 48 px the margin is 0, and with tappable 0 and bars
            // 24 it becomes -24.
            int bottom = tappable.bottom - insetBars.bottom;
            ViewGroup.MarginLayoutParams mlp = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
            mlp.bottomMargin = bottom;
            menuContainer.setLayoutParams(mlp);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (getUserContext() != null) {
            // Builds the patient context from the user context's organization and user, casting
            // the selected person to IPEPatient.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient) person);

            List<Parameter> parameterList = new ArrayList<>();
            // Adds one parameter to the web args, which the web view fragment receives with the
            // handleepichttp action.
            parameterList.add(new Parameter("epichttp", "epichttp://app/central-home"));
            MyChartWebArgs args = new MyChartWebArgs(
                    getUserContext(),
                    patientContext,
                    "handleepichttp",
                    parameterList);

            MyChartCentralHomepageWebViewFragmentManager myChartCentralHomepageWebViewFragmentManager = new MyChartCentralHomepageWebViewFragmentManager();
            FrameLayout loadingOverlayLayout = view.findViewById(R.id.wp_mo_loading_overlay);
            int brandedColor = -1;
            if (ContextProvider.getCurrentTheme() != null) {
                brandedColor = ContextProvider.getCurrentTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            }
            loadingOverlayLayout.setBackgroundColor(brandedColor);
            // The loading overlay, given the theme background color, and this fragment as the
            // error listener go to the web view fragment, which reports failures through
            // onHomepageError.
            webViewFragment = MyChartCentralHomepageWebViewFragment.Companion.newInstance(args, myChartCentralHomepageWebViewFragmentManager, loadingOverlayLayout, this);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        if (webViewFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added through the child fragment manager, so the web view fragment's lifecycle
            // follows this fragment's.
            transaction.add(R.id.wp_webview_content, webViewFragment);
            transaction.commit();
        }
        // Applied here as well as in initializeHomePage because initialization waits for the first
        // insets, while the web view container exists now.
        applyTopMargin(header.getTopBarHeight());
    }

    /**
     * Checks run in a fixed order: the reload item, the menu toggle, the two app-launch features,
     * the load-dependent guard, and finally a generic deep link for everything else. URIs are
     * compared case-insensitively.
     */
    @Override
    public void openMenuAction(Context context, @Nullable IPEPerson person, MenuFeature feature) {
        if (feature instanceof FeedActionButtonsControl.ReloadMenuItem) {
            showWebContent();
            return;
        }

        if (feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getMenuFeature(getContext()).getLaunchUri())) {
            openMenu();
            return;
        } else if (menuView != null) {
            // For any feature other than the menu itself, the kept menu view is told to animate.
            menuView.setShouldAnimate(true);
        }

        if (feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getAppLaunchFeature(getContext()).getLaunchUri())) {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI == null || getContext() == null) {
                return;
            }
            applicationComponentAPI.launchApp(getContext());
            return;
        } else if (feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getAlternateAppLaunchFeature(getContext()).getLaunchUri())) {
            IApplicationComponentAPI applicationComponentAPI2 = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI2 == null || getContext() == null) {
                return;
            }
            applicationComponentAPI2.launchApp(getContext());
            return;
        } else if (feature.getLaunchUri().equalsIgnoreCase(MenuFeatures.getLoadDependentFeature().getLaunchUri()) && !isFeatureLoaded()) {
            return;
        }

        if (person == null) {
            person = this.person;
        }
        // Unlike launchDeepLink, this path never adds RemoteOrgId and shows no app-review dialog.
        // It always uses the feature's launch URI with WprId and AwaitSecurity.
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null) {
            Map<DeepLinkParam, String> paramMap = new HashMap<>();
            paramMap.put(DeepLinkParam.WprId, person.getIdentifier());
            Set<DeepLinkOption> option = new HashSet<>();
            option.add(DeepLinkOption.AwaitSecurity);
            deepLinkAPI.handleDeepLink(getActivity(), feature.getLaunchUri(), paramMap, option);
        }
    }
}
