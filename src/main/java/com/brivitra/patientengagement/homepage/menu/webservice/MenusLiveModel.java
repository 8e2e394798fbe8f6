/*
 * Keeps per-account menu groups, quick links and menu titles, fetched from the home page menus web
 * service, and exposes the first two as LiveData. Calling getMenus or getQuickLinkMenus registers
 * three broadcast receivers once and starts the first load. Later loads come from an explicit
 * reload flag or from broadcasts. loadMenus lets only one load run at a time: a patient-access
 * update that arrives mid-load is queued and retried when the load completes. Successful data
 * passes through setMenus and setQuickLinkMenus, which add debug-build items and synonyms and
 * filter by application keys before publishing. Failures publish empty maps, and onCleared
 * unregisters the receivers.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

/**
 * Class containing live data of menus and fetches/observes menu data
 */
public class MenusLiveModel extends LiveModel {

    //region members
    /******************************** members *******************************/
    private MutableLiveData<Map<String, MenuGroup[]>> _menus;
    /**
     * Quick-link items keyed by account name. This and the menu groups above are created together
     * on the first init.
     */
    private MutableLiveData<Map<String,MenuItem[]>> _quickLinkMenus;
    /**
     * Menu titles by key from the last successful response. They are not cleared when a load
     * fails.
     */
    private Map<String, String> _menuTitles;

    /**
     * Set by the client. On completion, a queued reload for a REL_ID person is retried before the
     * response is published.
     */
    private IPEPerson _selectedPerson;
    /**
     * Maps a menu item id to one extra search synonym. It is rebuilt whenever a non-null Context
     * reaches init or reload.
     */
    private Map<String, String> _synonymsToAppend = new HashMap<>();

    /**
     * Set when a patient-access broadcast arrives during a load. It is cleared when that load
     * completes and triggers one more load.
     */
    private boolean reloadQueued = false;
    /**
     * Makes the check of the loading status and its switch to LOADING one atomic step across
     * threads.
     */
    private final Semaphore _menuLoadingSemaphore = new Semaphore(1);

    //endregion

    public MenusLiveModel(Application application) {
        super(application);
    }

    //region public methods
    /******************************** public methods *******************************/

    /**
     * This method should be called by the client. All other public methods and getters are optional
     *
     * Init method - this should be called by clients who want to use MenusLiveModel
     * @param context the Context that calls this method
     * @param userContext the UserContext of the currently selected user
     */
    //region getMenus/getQuickLinkMenus
    public LiveData<Map<String,MenuItem[]>> getQuickLinkMenus(Context context, UserContext userContext)
    {
        // Loads only on the very first init. Later calls return the existing LiveData without
        // reloading.
        initMenus(context, userContext, new WebMenuDataProvider(), false);
        return _quickLinkMenus;
    }
    public LiveData<Map<String, MenuGroup[]>> getMenus(Context context, UserContext userContext) {
        initMenus(context, userContext,new WebMenuDataProvider(), false);
        return _menus;
    }

    public LiveData<Map<String,MenuItem[]>> getQuickLinkMenus(Context context, UserContext userContext, boolean reloadMenus)
    {
        // Passing true forces a fresh load when the menus already exist. A load already in
        // progress makes that request a no-op.
        initMenus(context, userContext, new WebMenuDataProvider(), reloadMenus);
        return _quickLinkMenus;
    }

    //endregion

    //region others

    public Map<String,String> getMenuTitles() {
        return _menuTitles;
    }

    public MenuItem[] getQuickLinks(String in_accountName) {
        // Returns null when nothing has loaded yet, the name is null, or the account has no quick
        // links.
        if (_quickLinkMenus != null && _quickLinkMenus.getValue() != null && in_accountName != null) {
            if (_quickLinkMenus.getValue().containsKey(in_accountName)) {
                return _quickLinkMenus.getValue().get(in_accountName);
            }
        }

        return null;
    }

    //endregion

    /**
     * This method returns a {@link List} of {@link String} application keys, or an empty list if none are available
     */
    public List<String> getApplicationKeys() {
        // Never returns null: a missing component API or a null account list yields a new empty
        // list.
        IMyChartRefComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) {
            List<String> applicationKeys = api.getAccountList();
            if (applicationKeys != null) {
                return applicationKeys;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Call this method when you want to access the MenuItem
     * @param in_menuIdentifier the Id of the menu item you are looking for
     */
    public MenuFeature getFeature(String in_menuIdentifier, IPEPerson in_person) {
        // Scans the person's groups in order and returns the first item whose id matches. It
        // returns null when nothing is loaded, the person is null or unknown, or no id matches.
        if (_menus != null && _menus.getValue() != null && in_person != null) {
            MenuGroup[] menuData = _menus.getValue().get(in_person.getIdentifier());
            if (menuData != null) {
                for (MenuGroup menuGroup : menuData) {
                    for (MenuItem menuItem : menuGroup.getMenuItems()) {
                        if (menuItem.getId().equals(in_menuIdentifier)) {
                            return menuItem;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The loading seam used by loadMenus. The provider must call exactly one of the two listeners
     * for each load.
     */
    public interface IMenuViewModelDataProvider{
        void loadData( UserContext in_loadContext, OnWebServiceCompleteListener<GetMenusResponse> in_onCompleteListener, final OnWebServiceErrorListener in_onErrorListener);
    }
    //endregion

    //region protected methods

    /**
     * You can override this in a sub class as needed.
     * what to do if menuLoad is successful
     */
    public void onMenuLoadSucceeded(){}

    /**
     * Override this method for what to do if menuLoad fails.
     */
    public void onMenuLoadFailed(){}
    //endregion

    @Override
    protected void onCleared() {
        // The receivers are unregistered and their fields nulled, so broadcasts no longer reach
        // this model. A later init would register new ones.
        super.onCleared();

        resetReloadMenusBroadcastReceiver();
        resetPatientAccessesUpdatedBroadcastReceiver();
        resetHealthFeedInvalidatedBroadcastReceiver();
    }

    //region private methods
    /**************************** private methods ****************************/
    ///region initMenus

    private void loadMenus(UserContext in_userContext, final IMenuViewModelDataProvider in_dataProvider) {
        // Loads started from init run with the hooks enabled.
        loadMenus(in_userContext, in_dataProvider, false);
    }

    private void loadMenus(final UserContext in_userContext, final IMenuViewModelDataProvider in_dataProvider, final boolean in_noToast) {
        // Concurrent callers queue on the semaphore. The one that sees LOADING releases it and
        // returns, so a second load never starts while one is running.
        _menuLoadingSemaphore.acquireUninterruptibly();
        if (getLoadingStatus() == LoadingStatus.LOADING) {
            _menuLoadingSemaphore.release();
            return;
        }
        setLoadingStatus(LoadingStatus.LOADING);
        // The semaphore is released before the provider runs, so it is never held across the
        // network call or its callbacks.
        _menuLoadingSemaphore.release();
        in_dataProvider.loadData(in_userContext,new OnWebServiceCompleteListener<GetMenusResponse>() {
            @Override
            public void onWebServiceComplete(GetMenusResponse response) {

                // Status becomes SUCCESS before the body is checked. An empty body then moves it
                // to FAILURE through onLoadMenusError.
                setLoadingStatus(LoadingStatus.SUCCESS);
                IPEPerson loggedInPerson = getSelectedPerson();
                // For a REL_ID person a queued reload replaces this response entirely. Nothing is
                // published, and the new load runs under the same toast setting.
                if (loggedInPerson != null && loggedInPerson.getAccountIdType() == IAuthenticationComponentAPI.IDType.REL_ID) {
                    if (isReloadQueued()) {
                        setReloadQueued(false);
                        retryLoadMenus(in_userContext, in_dataProvider, in_noToast);
                        return;
                    }
                }

                // Null parts become empty maps, so the check below covers both missing and empty
                // parts.
                Map<String, String> keyedMenuTitles = Objects.requireNonNullElse(response.getKeyedMenuTitles(), new HashMap<>());
                Map<String, MenuGroup[]> keyedMenus = Objects.requireNonNullElse(response.getKeyedMenus(), new HashMap<>());
                Map<String, MenuItem[]> keyedQuickLinks = Objects.requireNonNullElse(response.getKeyedQuickLinkMenus(), new HashMap<>());

                // All three maps must be non-empty. For example, menus and titles with no quick
                // links are treated as a parsing error and publish empty maps.
                if (keyedMenus.isEmpty() || keyedMenuTitles.isEmpty() || keyedQuickLinks.isEmpty()) {
                    onLoadMenusError(new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError), in_noToast);
                    return;
                }
                // Titles are stored before the LiveData values change. An observer reading
                // getMenuTitles during notification therefore gets the titles of the same
                // response.
                setMenuTitles(keyedMenuTitles);
                setMenus(keyedMenus);
                setQuickLinkMenus(keyedQuickLinks);

                // For other accounts a queued reload runs after this data is published. Its result
                // replaces this data when it completes.
                if (isReloadQueued()) {
                    setReloadQueued(false);
                    retryLoadMenus(in_userContext, in_dataProvider, in_noToast);
                }
                // The hooks run only for non-silent loads. Broadcast-driven reloads pass true and
                // skip them.
                if (!in_noToast) {
                    onMenuLoadSucceeded();
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException in_exception) {
                onLoadMenusError(in_exception, in_noToast);
            }
        });
    }

    private class WebMenuDataProvider implements IMenuViewModelDataProvider {

        @Override
        public void loadData(UserContext in_loadContext, final OnWebServiceCompleteListener<GetMenusResponse> in_onCompleteListener, final OnWebServiceErrorListener in_onErrorListener) {
            // The organization's expanded-shortcuts feature asks for 6 shortcut buttons instead of
            // 4.
            int shortcutNumButtons = in_loadContext.getOrganization() != null && in_loadContext.getOrganization().isFeatureAvailable(SupportedFeature.EXPANDED_HOMEPAGE_SHORTCUTS) ? 6 : 4;

            // Without an organization or its HOME_PAGE feature, no request is made. The error
            // listener gets null, which onLoadMenusError tolerates.
            if (in_loadContext.getOrganization() != null && in_loadContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                IMyChartRefComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                Context context = applicationComponentAPI.getAppContext();
                // Builds the request, attaches the caller's listeners and runs it. Completion
                // comes back through those listeners.
                GeneratedMenuWebServiceAPI.getApi().getMenus(in_loadContext, shortcutNumButtons, getApplicationKeys(), api.isDynamicPatientAccessListEnabled(context))
                        .setCompleteListener(in_onCompleteListener)
                        .setErrorListener(in_onErrorListener)
                        .run();
            } else {
                in_onErrorListener.onWebServiceError(null);
            }
        }
    }

    /**
     * Each receiver is registered only while its field is null. The receivers keep the UserContext
     * of the call that created them.
     */
    private void initMenus(Context context, UserContext userContext, IMenuViewModelDataProvider dataProvider, boolean reloadMenus) {
        if (reloadMenusBroadcastReceiver == null) {
            BroadcastManager.registerReceiverForAction(getApplication(), getReloadMenusBroadcastReceiver(userContext), "com.brivitra.patientengagement.homepage.broadcast.MenusLiveModel#ACTION_RELOAD_HOME_PAGE_MENU");
        }

        if (patientAccessesUpdatedBroadcastReceiver == null) {
            BroadcastManager.registerReceiverForAction(getApplication(), getPatientAccessesUpdatedBroadcastReceiver(userContext), "patientAccessesUpdated");
        }

        if (healthFeedInvalidatedBroadcastReceiver == null) {
            BroadcastManager.registerReceiverForAction(getApplication(), getHealthFeedInvalidatedBroadcastReceiver(userContext), "com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED");
        }

        // Synonyms are refreshed on every init with a Context, but only applied when menus are
        // next set.
        if (context != null) {
            _synonymsToAppend = getSynonymsToAppend(context);
        }

        // The first init creates both LiveData holders before loading, so the callbacks always
        // have holders to publish into.
        if (_menus == null) {
            _menus = new MutableLiveData<>();
            _quickLinkMenus = new MutableLiveData<>();

            loadMenus(userContext, dataProvider);
        } else {
            if (reloadMenus) {
                loadMenus(userContext, dataProvider);
            }
        }
    }

    /**
     * Reuses the same provider and toast flag as the load that queued it.
     */
    private void retryLoadMenus(UserContext in_userContext, IMenuViewModelDataProvider in_dataProvider, boolean in_noToast) {
        loadMenus(in_userContext, in_dataProvider, in_noToast);
    }

    private void onLoadMenusError(WebServiceFailedException in_exception, boolean in_noToast) {

        // The exception is null when the provider skips the request, so a stack trace is printed
        // only when a cause exists.
        if (in_exception != null && in_exception.getCauseError() != null) {
            in_exception.getCauseError().printStackTrace();
        }
        setLoadingStatus(LoadingStatus.FAILURE);
        // Publishing empty maps replaces any earlier data, so observers see the failure instead of
        // stale menus.
        setMenus(new HashMap<String, MenuGroup[]>());
        setQuickLinkMenus(new HashMap<String, MenuItem[]>());

        if (!in_noToast) {
            onMenuLoadFailed();
        }
    }

    private boolean isReloadQueued() {
        return reloadQueued;
    }

    private void setReloadQueued(boolean inReloadQueued) {
        this.reloadQueued = inReloadQueued;
    }

    /**
     * Broadcast-driven reloads always use the web provider and run silently, without the success
     * or failure hooks.
     */
    private void reloadMenus(Context context, UserContext userContext) {
        if (context != null) {
            _synonymsToAppend = getSynonymsToAppend(context);
        }

        loadMenus(userContext, new WebMenuDataProvider(), true);
    }

    private BroadcastReceiver reloadMenusBroadcastReceiver;
    /**
     * The receiver is created once and reused. The method is synchronized, so concurrent calls get
     * the same instance.
     */
    private synchronized BroadcastReceiver getReloadMenusBroadcastReceiver(final UserContext userContext) {
        if (reloadMenusBroadcastReceiver == null) {
            reloadMenusBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reloadMenus(context, userContext);
                }
            };
        }

        return reloadMenusBroadcastReceiver;
    }

    private synchronized void resetReloadMenusBroadcastReceiver() {
        BroadcastManager.unregisterReceiver(getApplication(), reloadMenusBroadcastReceiver);
        reloadMenusBroadcastReceiver = null;
    }

    private BroadcastReceiver patientAccessesUpdatedBroadcastReceiver;
    private synchronized BroadcastReceiver getPatientAccessesUpdatedBroadcastReceiver(final UserContext userContext) {
        if (patientAccessesUpdatedBroadcastReceiver == null) {
            patientAccessesUpdatedBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A reload starts only when no load is running. Otherwise it is queued and
                    // picked up by the running load's completion handler.
                    if (getLoadingStatus() != LoadingStatus.LOADING) {
                        reloadMenus(context, userContext);
                    } else {
                        setReloadQueued(true);
                    }
                }
            };
        }

        return patientAccessesUpdatedBroadcastReceiver;
    }

    private synchronized void resetPatientAccessesUpdatedBroadcastReceiver() {
        BroadcastManager.unregisterReceiver(getApplication(), patientAccessesUpdatedBroadcastReceiver);
        patientAccessesUpdatedBroadcastReceiver = null;
    }

    private BroadcastReceiver healthFeedInvalidatedBroadcastReceiver;
    private synchronized BroadcastReceiver getHealthFeedInvalidatedBroadcastReceiver(final UserContext userContext) {
        if (healthFeedInvalidatedBroadcastReceiver == null) {
            healthFeedInvalidatedBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A feed invalidation reloads menus only after a failed load, as a retry.
                    // Loaded menus are left alone.
                    if (getLoadingStatus() == LoadingStatus.FAILURE) {
                        reloadMenus(context, userContext);
                    }
                }
            };
        }
        return healthFeedInvalidatedBroadcastReceiver;
    }

    private synchronized void resetHealthFeedInvalidatedBroadcastReceiver() {
        BroadcastManager.unregisterReceiver(getApplication(), healthFeedInvalidatedBroadcastReceiver);
        healthFeedInvalidatedBroadcastReceiver = null;
    }

    /**
     * When organization branding is loaded, the language picker title becomes an extra synonym for
     * one fixed menu item key. Otherwise the map is empty.
     */
    private static Map<String, String> getSynonymsToAppend(Context context) {
        Map<String, String> synonyms = new HashMap<>();

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null && myChartRefComponentAPI.isOrgBrandingLoaded(context)) {
            String languagePickerKey = "32804";
            String languagePickerTitle = context.getString(R.string.wp_language_picker_title);

            synonyms.put(languagePickerKey, languagePickerTitle);
        }

        return synonyms;
    }

    private IPEPerson getSelectedPerson() {
        return _selectedPerson;
    }
    //endregion

    //region setters

    public void setSelectedPerson(IPEPerson in_selectedPerson) {
        _selectedPerson = in_selectedPerson;
    }
    private void setMenuTitles(Map<String, String> keyedMenuTitles) {
        _menuTitles = keyedMenuTitles;
    }

    /**
     * Items are changed in place. For example, an item with synonyms ["a","b"] whose id is in the
     * map ends with ["a","b", extra]. Nothing happens when the synonym map is empty.
     */
    private void addSynonyms(Map<String, MenuGroup[]> in_menuGroups) {

        if (!_synonymsToAppend.isEmpty()) {
            for (MenuGroup[] menuGroups : in_menuGroups.values()) {

                for (MenuGroup menuGroup : menuGroups) {

                    for (MenuItem item : menuGroup.getMenuItems()) {
                        if (_synonymsToAppend.containsKey(item.getId())) {
                            List<String> synonyms = new ArrayList<>(Arrays.asList(item.getSynonyms()));
                            synonyms.add(_synonymsToAppend.get(item.getId()));

                            String[] synonymArray = new String[synonyms.size()];
                            synonyms.toArray(synonymArray);

                            item.setSynonyms(synonymArray);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new map in which each account's items are filtered by the current application keys.
     * That map replaces the LiveData value.
     */
    public void setQuickLinkMenus(Map<String, MenuItem[]> in_shortcutMenus) {

        if (_quickLinkMenus == null) {
            _quickLinkMenus = new MutableLiveData<>();
        }

        Map<String, MenuItem[]> quickLinkBuilder = new HashMap<>();

        in_shortcutMenus.forEach((accountType, menuItems) -> {
            quickLinkBuilder.put(accountType, MenuGroup.filterMenuItems(getApplicationKeys(), menuItems));
        });

        _quickLinkMenus.setValue(quickLinkBuilder);

    }

    /**
     * Order matters here. The debug group is added first, so synonyms and key filtering also apply
     * to it. Groups are filtered in place before the map is shared statically and published.
     */
    public void setMenus(Map<String, MenuGroup[]> in_menus) {
        if (_menus == null) {
            _menus = new MutableLiveData<>();
        }

        addExtraItemsForInternalBuilds(in_menus);
        addSynonyms(in_menus);
        in_menus.forEach((accountType, menuGroups) -> {
            for (MenuGroup group : menuGroups) {
                group.filterMenuItems(getApplicationKeys());
            }
        });

        HomePageComponentAPI.setStaticMenus(in_menus);
        _menus.setValue(in_menus);
    }

    /**
     * Only in debug builds, one extra group is appended to each account's array. For example, 3
     * groups become 4, with the new one last. Null arrays are skipped.
     */
    public static void addExtraItemsForInternalBuilds(Map<String, MenuGroup[]> in_menus) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null && applicationComponentAPI.isDebugBuild()) {

            for (String accountType : in_menus.keySet()) {
                MenuGroup[] firstTabMenuGroups = in_menus.get(accountType);

                if (firstTabMenuGroups == null) {
                    continue;
                }

                MenuGroup[] newFirstTabMenuGroups = new MenuGroup[firstTabMenuGroups.length + 1];

                System.arraycopy(firstTabMenuGroups, 0, newFirstTabMenuGroups, 0, firstTabMenuGroups.length);

                newFirstTabMenuGroups[newFirstTabMenuGroups.length - 1] = MenuGroup.getMenuForInternalBuilds();
                in_menus.put(accountType, newFirstTabMenuGroups);
            }
        }
    }
    //endregion

    //endregion
}
