/*
 * Loads the home page feed as a list of subjects, filters and orders them, and publishes them
 * through a FeedSubjectsLiveData. A load empties the feed, asks a FeedLoader for the items, and
 * then drops null entries and subjects whose account matches no person in the user context. If the
 * subject count still differs from the person count, it retries once or cancels. setSubjects then
 * sorts the list so the selected person comes first, applies the promoted layout when it is
 * enabled, and stores the result. Broadcast receivers registered in observeFeed reload the feed
 * while observers are active; otherwise they record a pending refresh that onRefresh runs later.
 * The feed LiveData has to exist before any load, because loadFeedItems writes to it without a
 * null check.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.EmptyResponse;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreGroupItem;
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreItem;
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreServiceProvider;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.NotificationPreferencesFeedItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * ViewModel for the feed items. This class is responsible for loading the feed items, filtering and
 * ordering them based on the person selected, and performing pending refreshes in onRefresh().
 */
public class FeedLiveModel extends LiveModel implements FeedSubjectsLiveData.FeedRefreshListener
{
    /**
     * Created lazily by getFeedLiveData or setSubjects. Whether it has active observers decides if
     * a broadcast reloads at once or only marks a pending refresh.
     */
    private FeedSubjectsLiveData _data;
    /**
     * A non-null value means the receiver was created and registered by observeFeed.
     * unregisterFeedReceiver sets it back to null, so a later observeFeed registers a new one.
     */
    private BroadcastReceiver _homePageReceiver;
    /**
     * Same lifecycle as _homePageReceiver, but it listens for the patient access update action.
     */
    private BroadcastReceiver _patientAccessReceiver;
    /**
     * Its identifier picks the subject moved to the front. setSubjects and
     * onPatientAccessesUpdated read its feature load status without a null check, so a person must
     * be set before those paths reach that read.
     */
    private IPEPerson _selectedPerson;
    /**
     * Holds the person order used by sortSubjects. Its first entry always sorts ahead of the rest.
     */
    private List _people;
    /**
     * Set by markPendingRefresh when no observer is active and cleared at the start of every load.
     * onRefresh reads it to decide whether to run the deferred load.
     */
    private boolean _pendingRefresh;
    /**
     * The user context to use for the deferred load. A later markPendingRefresh call overwrites
     * it.
     */
    private UserContext _pendingUserContext;
    /**
     * Read in two places: buildFeedRequest sends it to the server, and sortSubjects uses it to
     * decide whether to toggle promoted layouts.
     */
    private boolean _promotedLayout = false;
    /**
     * When true, the next access update with active observers reloads immediately instead of
     * deferring, and then resets the flag.
     */
    private boolean _skipNextLoad = false;
    /**
     * Set when an access update is deferred and cleared as soon as any load response arrives. It
     * is exposed through needsRefresh().
     */
    private boolean _needsRefresh = false;

    /**
     * @param application The application being used by the View Model.
     */
    public FeedLiveModel(Application application)
    {
        super(application);
    }

    /**
     * Comparator body: the person whose identifier equals people[0]'s identifier always sorts
     * first, and everyone else sorts by nickname, ignoring case. For example, people [X, "bob",
     * "Al"] orders as X, Al, bob.
     */
    private static int comparePersonsForOrdering(List people, IPEPerson person1, IPEPerson person2)
    {
        if (Objects.equals(person1.getIdentifier(),
                ((IPEPerson)people.get(0)).getIdentifier()))
        {
            return -1;
        } else if (Objects.equals(person2.getIdentifier(),
                ((IPEPerson)people.get(0)).getIdentifier()))
        {
            return 1;
        }
        else
        {
            String nickname1 = person1.getNickname();
            String nickname2 = person2.getNickname();

            // A null nickname is treated as the empty string, so people without a nickname sort
            // ahead of named ones.
            nickname1 = (String)Objects.requireNonNullElse(nickname1, "");
            nickname2 = (String)Objects.requireNonNullElse(nickname2, "");

            return nickname1.compareToIgnoreCase(nickname2);
        }
    }

    /**
     * Unregisters both receivers when the model is destroyed, so later broadcasts cannot call back
     * into a cleared model.
     */
    @Override
    protected void onCleared()
    {
        super.onCleared();
        unregisterFeedReceiver();
        unregisterAccessReceiver();
    }

    /**
     * Created once under the model's lock. The receiver captures the userContext passed on the
     * first call, so later calls with a different context still return the same receiver bound to
     * the first context.
     */
    private synchronized BroadcastReceiver getFeedReceiver(UserContext userContext)
    {
        if(_homePageReceiver == null)
        {
            _homePageReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    // Any other action reaching this receiver is ignored.
                    if(action != null && action.equals("com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED"))
                    {
                        refreshFeed(context, userContext);
                    }
                }
            };
        }

        return _homePageReceiver;
    }

    /**
     * With no LiveData or no active observer, the refresh is deferred to onRefresh. Otherwise it
     * reloads now and allows one retry on a count mismatch.
     */
    private void refreshFeed(Context context, UserContext userContext)
    {
        if(_data == null || !_data.hasActiveObservers())
        {
            markPendingRefresh(context, userContext);
            return;
        }

        FeedLoader loader = new FeedWebServiceLoader();
        loadFeedItems(context, userContext, loader, true);
    }

    /**
     * Returns without doing anything while a load is already LOADING, so overlapping triggers
     * start only one request. shouldTryAgainOnFailure allows exactly one recursive reload when the
     * filtered subject count does not match the person count. Precondition: _data is non-null.
     */
    private void loadFeedItems(Context context, UserContext userContext, FeedLoader loader, boolean shouldTryAgainOnFailure)
    {
        if (getLoadingStatus() == LoadingStatus.LOADING)
        {
            return;
        }

        // Cleared before the request, because this load covers any deferred refresh and onRefresh
        // must not replay it.
        _pendingRefresh = false;
        _pendingUserContext = null;

        setLoadingStatus(LoadingStatus.LOADING);
        // Observers see an empty list while the request runs. It is replaced by the filtered
        // subjects or by an error feed.
        _data.setValue(new LinkedList<Subject>());
        loader.loadFeedItems(userContext, buildFeedRequest(context, userContext), new OnWebServiceCompleteListener<GetMixedItemFeedResponse>()
        {
            // A subject is hidden only when personList is non-null and no person in the user
            // context matches it. A subject with a null account id always matches, so it is never
            // hidden.
            private static boolean isSubjectHidden(List personList, UserContext userContext, Subject subject)
            {
                return personList != null &&
                        userContext.getPersonList().stream().noneMatch(person -> matchesSubjectPerson(subject, person));
            }

            // A null account id matches any person. Otherwise the identifiers must be equal.
            private static boolean matchesSubjectPerson(Subject subject, IPEPerson person)
            {
                return subject.getAccountId() == null || Objects.equals(person.getIdentifier(), subject.getAccountId());
            }

            /**
             * Filters the loaded subjects and sets them on the feed.
             */
            @Override
            public void onWebServiceComplete(GetMixedItemFeedResponse response)
            {
                // if the loading was canceled we should not filter items.
                if (getLoadingStatus() == LoadingStatus.CANCELED)
                {
                    return;
                }

                // Setting SUCCESS before setSubjects lets its audit check pass. It also lets the
                // retry below get past the LOADING guard at the top of loadFeedItems.
                setLoadingStatus(LoadingStatus.SUCCESS);

                List<Subject> subjects = response.getSubjects();

                if (subjects != null)
                {
                    // Walks backwards so that removing an index does not shift entries not yet
                    // visited. Removing index 3 leaves indices 0 to 2 unchanged.
                    for (int subjectIndex = subjects.size() - 1; subjectIndex >= 0; subjectIndex--)
                    {
                        if (subjects.get(subjectIndex) == null)
                        {
                            subjects.remove(subjectIndex);
                            continue;
                        }

                        // The same backward walk removes null feed items inside each remaining
                        // subject. Each subject's getFeedItems() must be non-null here.
                        for (int itemIndex = subjects.get(subjectIndex).getFeedItems().size() - 1; itemIndex >= 0; itemIndex--)
                        {
                            if (subjects.get(subjectIndex).getFeedItems().get(itemIndex) == null)
                            {
                                subjects.get(subjectIndex).getFeedItems().remove(itemIndex);
                            }
                        }
                    }
                }
                else
                {
                    // A response with no subject list is treated as an empty feed rather than an
                    // error.
                    subjects = new ArrayList<>();
                }

                _needsRefresh = false;

                if (userContext != null)
                {
                    // Only include subjects user is currently logged into
                    List<IPEPerson> validPeople = userContext.getPersonList();
                    // Drops subjects whose account belongs to no person in this user context.
                    subjects.removeIf(subject -> isSubjectHidden(validPeople,
                            userContext, subject));

                    // Expects exactly one subject per person after filtering. For example, 3
                    // people with 2 subjects counts as a mismatch. When the person list is null,
                    // the check is skipped.
                    if (validPeople != null && subjects.size() != validPeople.size())
                    {
                        if (shouldTryAgainOnFailure)
                        {
                            // Passing false caps this at one retry: a second mismatch reaches
                            // cancelLoading instead.
                            loadFeedItems(context, userContext, loader, false);
                        }
                        else
                        {
                            // cancelLoading marks the status CANCELED and publishes the error feed
                            // in place of the partial list.
                            cancelLoading();
                        }

                        return;
                    }
                }

                // A null lastSelectedPerson means no earlier subject has its promoted layout
                // turned off during this sort.
                setSubjects(subjects, null);
            }
        }, new OnWebServiceErrorListener() {
            /**
             * If the web service fails and the loading status has not been changed to Canceled, then set the
             * loading status to FAILURE and set an error feed using a placeholder subject.
             */
            @Override
            public void onWebServiceError(WebServiceFailedException wsfe)
            {
                // After cancelLoading, a late error must not overwrite the error feed or the
                // CANCELED status.
                if (getLoadingStatus() == LoadingStatus.CANCELED)
                {
                    return;
                }

                setLoadingStatus(LoadingStatus.FAILURE);
                // The stack trace is printed only when both the exception and its cause are
                // present. FeedWebServiceLoader reports a missing HOME_PAGE feature with a null
                // exception.
                if (wsfe != null && wsfe.getCauseError() != null)
                {
                    wsfe.getCauseError().printStackTrace();
                }
                // The error feed replaces the empty list that loadFeedItems published at the
                // start.
                createErrorFeed();
            }
        });
    }

    /**
     * Topic ids 43, 74, 701 and 15 are handled only through the component API, with no server
     * call, and do nothing when that API is absent. Every other topic goes to the loader's
     * performItemAction, whose result is ignored.
     */
    private void performFeedItemAction(IPEPerson person, FeedItem feedItem, String actionUrl, FeedLoader loader)
    {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI.class);
        switch (feedItem.getTopicId())
        {
            case 43:
                if (api != null)
                {
                    api.setHealthConnectEnabled(true);
                }
            break;
            case 74:
                if (api != null)
                {
                    api.setAppReviewCardDismissed(true);
                }
            break;
            case 701:
                if (api != null)
                {
                    api.suppressAlerts();
                }
            break;
            case 15:
                if (api != null && feedItem instanceof NotificationPreferencesFeedItem)
                {
                    NotificationPreferencesFeedItem npfi = (NotificationPreferencesFeedItem) feedItem;

                    // For topic 15, only this exact confirm URL saves the item's email and phone.
                    // Any other URL saves nothing and makes no server call. actionUrl is non-blank
                    // here because removeFeedItem only calls this method in that case.
                    if (actionUrl.equals("epichttp://notificationPreferences/confirmAction"))
                    {
                        api.saveNotificationPreferencesReview(npfi.getEmail(), npfi.getPhone());
                    }
                }
                break;
            default:
                // Both callbacks are empty, so success or failure changes nothing locally. The
                // item was already removed from the feed before this call.
                loader.performItemAction(person,
                        actionUrl,
                        new OnWebServiceCompleteListener<EmptyResponse>()
                        {
                            @Override
                            public void onWebServiceComplete(EmptyResponse result)
                            {

                            }
                        },
                        new OnWebServiceErrorListener()
                        {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e)
                            {

                            }
                        }, feedItem);
            break;
        }
    }

    /**
     * Today items always get both flags set to promoted. For-you items get the layout flag, but
     * their background is applied only when the subject has no today items. For example,
     * promoted=true with 2 today and 3 for-you items gives backgrounds to the 2 today items only.
     * Passing false clears every flag.
     */
    private void applyPromotedLayout(Subject subject, boolean promoted)
    {
        if (subject != null)
        {
            boolean shouldHandleCombinedItems = false;
            if (!ListUtil.isNullOrEmpty(subject.getTodayItems()))
            {
                shouldHandleCombinedItems = true;
                for (FeedItem feedItem : subject.getTodayItems())
                {
                    feedItem.setShouldUsePromotedLayout(promoted);
                    feedItem.setShouldApplyBackground(promoted);
                }
            }

            if (!ListUtil.isNullOrEmpty(subject.getForYouItems()))
            {
                for (FeedItem feedItem : subject.getForYouItems())
                {
                    feedItem.setShouldUsePromotedLayout(promoted);
                    boolean shouldApplyPromotedBackground =
                            promoted && !shouldHandleCombinedItems; // whether or not today items are present
                    feedItem.setShouldApplyBackground(shouldApplyPromotedBackground);
                }
            }
        }
    }

    /**
     * Used by setSubjects against the user context current at that moment. Subjects with a null
     * account id are never hidden.
     */
    private static boolean isSubjectHidden(UserContext userContext, Subject subject)
    {
        return userContext.getPersonList() != null &&
                userContext.getPersonList().stream().noneMatch(person -> matchesSubjectPerson(subject, person));
    }

    private static boolean matchesSubjectPerson(Subject subject, IPEPerson person)
    {
        return subject.getAccountId() == null ||
                Objects.equals(person.getIdentifier(), subject.getAccountId());
    }

    /**
     * Same lazy, synchronized creation as getFeedReceiver. The receiver keeps the userContext from
     * the first call.
     */
    private synchronized BroadcastReceiver getAccessReceiver(UserContext userContext)
    {
        if(_patientAccessReceiver == null)
        {
            _patientAccessReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    if(action != null && action.equals("patientAccessesUpdated"))
                    {
                        onPatientAccessesUpdated(context, userContext);
                    }
                }
            };
        }

        return _patientAccessReceiver;
    }

    /**
     * Gathers device and component state into the feed request. Each component API may be missing;
     * a missing one leaves its default, as noted below.
     */
    private GetItemFeedRequest buildFeedRequest(Context context, UserContext userContext)
    {
        List<IMyChartRefComponentAPI.SecondaryLoginMethod> secondaryLoginMethods = new ArrayList<>();
        IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus healthConnectStatus = IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN;
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI.class);
        String monitoredAppointmentCsn = null;
        boolean isPasscodeSet = false;
        if (myChartRefComponentAPI != null)
        {
            secondaryLoginMethods = myChartRefComponentAPI.getEnabledSecondaryLoginMethods(context);
            monitoredAppointmentCsn = myChartRefComponentAPI.getMonitoredAppointmentCsn(context);
            isPasscodeSet = myChartRefComponentAPI.isPasscodeSet();
            boolean healthConnectEnabled = myChartRefComponentAPI.isHealthConnectEnabled();
            // Health Connect status is queried only when Health Connect is turned off; otherwise it stays
            // UNKNOWN.
            if (!healthConnectEnabled)
            {
                // A GRANTED status is refined further. Power save mode without a battery
                // optimization exemption wins first. Otherwise, APP_HIBERNATION_ENABLED is used
                // when that onboarding feature is available and unused-app restrictions are not
                // disabled.
                healthConnectStatus = myChartRefComponentAPI.getHealthConnectStatus();
                if (healthConnectStatus == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED)
                {
                    try
                    {
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        IPEOrganization organization = userContext.getOrganization();
                        if (powerManager != null && powerManager.isPowerSaveMode() && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))
                        {
                            healthConnectStatus = IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.POWER_SAVER_MODE;
                        }
                        else if (organization != null && organization.isFeatureAvailable(SupportedFeature.APP_HIBERNATION_ONBOARDING) && !myChartRefComponentAPI.areUnusedAppRestrictionsDisabled(context))
                        {
                            healthConnectStatus = IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.APP_HIBERNATION_ENABLED;
                        }
                    } catch (Exception e)
                    {
                        // Any exception during these checks is logged, and the status stays
                        // GRANTED.
                        Log.e("MyChart", e.toString());
                    }
                }

            }
        }
        IApplicationComponentAPI applicationComponent = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application,
                        IApplicationComponentAPI.class);

        // Each missing component leaves its default: an empty list, UNKNOWN, a null CSN, false,
        // or "".
        String appDisplayName = applicationComponent != null ? applicationComponent.getAppDisplayName(context) : "";

        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getSharedInstance().
                getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // The activities are joined with commas, so ["a","b"] becomes "a,b".
        String myChartNowContexts = myChartNowComponentAPI == null ? "" : TextUtils.join(",", myChartNowComponentAPI.getActivities());
        String websiteId = userContext != null && userContext.getOrganization() != null ?
                userContext.getOrganization().getWebsiteName() : "";

        IMessagingComponentAPI component = ComponentAPIProvider.getSharedInstance().
                getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        PatientContext patientContext = null;
        // Only the first patient is used to build the context for the messaging access check.
        if (userContext != null && userContext.getPatients() != null && userContext.getPatients().size() > 0)
        {
            IPEPatient patient = userContext.getPatients().get(0);
            patientContext = ContextProvider.getInstance().getPatientContext( userContext.getOrganization(),
                    userContext.getUser(), patient);
        }

        // True only when the component and a patient context both exist and the access result is
        // anything other than ACCESS_ALLOWED. A missing component or patient gives false.
        boolean messagingAccessRestricted =
                component != null && patientContext != null &&
                        component.checkMessagingPatientAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED;

        // The promoted flag is sent only when an organization is known.
        boolean isPromotedLayout = _promotedLayout && userContext != null && userContext.getOrganization() != null;

        // The passcode and biometric flags come from whether each method appears in the enabled
        // list, which is empty when the component is absent.
        return new GetItemFeedRequest(context, isPromotedLayout,
                secondaryLoginMethods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE),
                secondaryLoginMethods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC),
                myChartNowContexts, websiteId, monitoredAppointmentCsn, isPasscodeSet, messagingAccessRestricted,
                appDisplayName, healthConnectStatus);
    }

    /**
     * The context argument is not stored. Only the flag and the latest user context are kept for
     * onRefresh.
     */
    private void markPendingRefresh(Context context, UserContext userContext)
    {
        _pendingRefresh = true;
        _pendingUserContext = userContext;
    }

    /**
     * Builds the context for the first user of the current organization. Returns null when the
     * organization context, the organization or the user list is missing, or when the user list is
     * empty.
     */
    private UserContext fetchUserContext()
    {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        if (organizationContext != null)
        {
            IPEOrganization organization = organizationContext.getOrganization();
            List<IPEUser> users = organizationContext.getUsers();
            if (organization != null && users != null && !users.isEmpty())
            {
                return ContextProvider.getInstance().getUserContext(organization, users.get(0));
            }
        }
        return null;
    }

    /**
     * With active observers, an update is normally only deferred and flagged through
     * _needsRefresh. It reloads at once, with no retry, only when _skipNextLoad is set or the
     * selected person's feature load has FAILED.
     */
    private void onPatientAccessesUpdated(Context context, UserContext userContext)
    {
        if(_data == null || !_data.hasActiveObservers())
        {
            markPendingRefresh(context, userContext);
            return;
        }

        if (!_skipNextLoad && !_selectedPerson.getFeatureLoadStatus().equals(IAuthenticationComponentAPI.FeatureLoadStatus.FAILED))
        {
            markPendingRefresh(context, userContext);
            _needsRefresh = true;
        }
        else
        {
            FeedLoader loader = new FeedWebServiceLoader();
            loadFeedItems(context, userContext, loader, false);
            // The flag is cleared even when loadFeedItems returned early because a load was
            // already running.
            _skipNextLoad = false;
        }
    }

    /**
     * Setting the field to null lets observeFeed register a fresh receiver on its next call.
     */
    private synchronized void unregisterFeedReceiver()
    {
        if (_homePageReceiver != null)
        {
            BroadcastManager.unregisterReceiver(getApplication(), _homePageReceiver);
            _homePageReceiver = null;
        }
    }

    private synchronized void unregisterAccessReceiver()
    {
        if (_patientAccessReceiver != null)
        {
            BroadcastManager.unregisterReceiver(getApplication(), _patientAccessReceiver);
            _patientAccessReceiver = null;
        }
    }

    /**
     * Builds one subject with a null account id holding a single ErrorFeedItem. Because the
     * account id is null, isSubjectHidden never drops it, and sortSubjects places it after any
     * matched subjects.
     */
    private void createErrorFeed()
    {
        List<FeedItem> feedItems = new ArrayList<>();
        feedItems.add(new ErrorFeedItem(ErrorFeedItem.ErrorType.feedFailure));
        Subject subject = new Subject(null, feedItems);
        List<Subject> subjects = new ArrayList<>();
        subjects.add(subject);
        setSubjects(subjects, null);
    }

    /**
     * Returns a LiveData object that allows the caller to observe changes to the feed.
     * If the feed hasn't been loaded yet, this will load it.
     * @param context   The application's context.
     * @param userContext   The user context for the current user.
     * @param loader    The loader used to load feed items from the web service
     *
     * @return  LiveData object that allows the caller to observe changes to the feed.
     */
    public LiveData<List<Subject>> getFeedLiveData(Context context, UserContext userContext, FeedLoader loader)
    {
        // Loads only on the first call, with no retry. Later calls return the same LiveData
        // without reloading, and they ignore the loader argument.
        if (_data == null)
        {
            _data = new FeedSubjectsLiveData(this);
            loadFeedItems(context, userContext, loader, false);
        }
        return _data;
    }

    /**
     * Sort subjects, then move selected person to the top of the list.
     * If the selected person or the people are null, the subjects keep their order.
     */
    public List sortSubjects(IPEPerson selectedPerson, List people, List<Subject> subjects, IPEPerson lastSelectedPerson)
    {
        // When the ordering step runs, the caller's subjects list is mutated: matched subjects are
        // removed from it.
        if (selectedPerson != null && people != null)
        {
            // People[0] always sorts first. A list with fewer than 2 entries never calls the
            // comparator, so get(0) is only reached on a list with 2 or more people. A copy is
            // sorted: people is the session's own list, which web requests read on other threads.
            List orderedPeople = new ArrayList(people);
            orderedPeople.sort((Comparator<IPEPerson>) (person1, person2) -> (comparePersonsForOrdering(people, person1, person2)));

            List orderedSubjects = new ArrayList();
            for (Object aperson : orderedPeople)
            {
                IPEPerson person = (IPEPerson) aperson;
                // Each person takes the first subject whose account id equals their identifier,
                // ignoring case. For people [P1,P2] and subjects [S(P2), S(null), S(P1)], the
                // result is [S(P1), S(P2)] followed by the leftover S(null).
                for (Subject asubject : subjects)
                {
                    Subject subject = (Subject) asubject;
                    if (subject.getAccountId() != null && subject.getAccountId().equalsIgnoreCase(person.getIdentifier()))
                    {
                        orderedSubjects.add(subject);
                        // The break right after the removal is what keeps this for-each loop from
                        // hitting a ConcurrentModificationException on its next step.
                        subjects.remove(subject);
                        break;
                    }
                }
            }
            // Unmatched subjects, such as the error subject, are appended in their original
            // relative order.
            if (!subjects.isEmpty())
            {
                orderedSubjects.addAll(subjects);
            }

            // Find selected person's feed item
            int selectedPersonIndex = -1;
            for (int i = 0; i < orderedSubjects.size(); ++i)
            {
                Subject subject = (Subject) orderedSubjects.get(i);
                if (subject.getAccountId() != null &&
                        subject.getAccountId().equalsIgnoreCase(selectedPerson.getIdentifier()))
                {
                    selectedPersonIndex = i;
                    break;
                }
            }

            // Move selected person's feed to the front of the list
            if (selectedPersonIndex > 0)
            {
                // Index 0 is already in front and -1 means not found, so only a positive index
                // moves. For example, [A,B,C] with C selected becomes [C,A,B].
                Subject selectedPersonSubject = (Subject) orderedSubjects.get(selectedPersonIndex);
                orderedSubjects.remove(selectedPersonIndex);
                orderedSubjects.add(0, selectedPersonSubject);
            }
            subjects = orderedSubjects;
        }

        // This part runs even when the ordering step was skipped. Clearing the last selected
        // subject before promoting index 0 keeps the first subject promoted when both are the same
        // subject.
        if (_promotedLayout)
        {
            if (!subjects.isEmpty() && lastSelectedPerson != null)
            {
                int lastSelectedPersonIdx = -1;
                for (int i = 0; i < subjects.size(); ++i)
                {
                    Subject subject = (Subject) subjects.get(i);
                    if (subject.getAccountId() != null &&
                            subject.getAccountId().equalsIgnoreCase(lastSelectedPerson.getIdentifier()))
                    {
                        lastSelectedPersonIdx = i;
                        break;
                    }
                }

                if (!subjects.isEmpty() && lastSelectedPersonIdx >= 0 && lastSelectedPersonIdx < subjects.size())
                {
                    // Disable promoted layout for the last selected subject
                    applyPromotedLayout((Subject)subjects.get(lastSelectedPersonIdx), false);
                }
            }

            if (!subjects.isEmpty())
            {
                // Apply promoted layout to first person
                applyPromotedLayout((Subject) subjects.get(0), true);
            }
        }
        return subjects;
    }

    /**
     * Runs the deferred load with the stored user context, using the application as the context
     * and allowing one retry. It does nothing when no refresh is pending.
     */
    @Override
    public void onRefresh()
    {
        if (_pendingRefresh)
        {
            FeedLoader loader = new FeedWebServiceLoader();
            loadFeedItems(getApplication(), _pendingUserContext, loader, true);
        }
    }

    /**
     * Cancels loading and creates an error feed
     */
    public void cancelLoading()
    {
        // CANCELED makes the callbacks of any in-flight load return early, so the error feed
        // published here stays in place.
        setLoadingStatus(LoadingStatus.CANCELED);
        createErrorFeed();
    }

    /**
     * Sets the selected IPEPerson and sets the order of people to 'people'.
     * @param person The person whose feed is being loaded or shown first
     * @param people The IPEPeople in order.
     */
    public void setPersonAndOrder(IPEPerson person, List people)
    {
        // Acts only when the person's identifier changes or either person is null. A call with the
        // same identifier does not update _people either.
        if (_selectedPerson == null|| person == null
                || !Objects.equals(_selectedPerson.getIdentifier(), person.getIdentifier()))
        {
            IPEPerson lastSelectedPerson = _selectedPerson;
            _selectedPerson = person;
            _people = people;

            if(_data != null && _data.getValue() != null)
            {
                // Re-sorts the current feed and passes the previous person so its promoted layout
                // is cleared. setSubjects also reruns the filter and may audit again.
                setSubjects(_data.getValue(), lastSelectedPerson);
            }
        }
    }

    /**
     * Removes feed item from the list.
     * @param feedItem The feed item to be removed
     * @param actionUrl The action URL of the item's action.
     *                  If this is null or empty, no action will be performed
     */
    public void removeFeedItem(FeedItem feedItem, String actionUrl)
    {
        // Searches the subjects in order and stops at the first one whose feed, today or for-you
        // list contains the item. Because of the short-circuit, an item removed from the feed list
        // is not also removed from the other two lists.
        if (feedItem == null || _data == null || _data.getValue() == null)
        {
            return;
        }

        for (Subject subject : _data.getValue())
        {
            List subjectFeedItems = subject.getFeedItems();
            List toDoList = subject.getTodayItems();
            List forYouList = subject.getForYouItems();
            if ((subjectFeedItems != null && subjectFeedItems.remove(feedItem))
                    || (toDoList != null && toDoList.remove(feedItem))
                    || (forYouList != null && forYouList.remove(feedItem)))
            {
                // Observers are told directly with the same list instance, not through setValue.
                // Every registered observer is cast to FeedObserver, so each one must implement
                // it.
                List<WeakReference<Observer>> observers = _data.getObservers();
                for (WeakReference<Observer> observerRef : observers)
                {
                    FeedObserver feedObserver = (FeedObserver) observerRef.get();
                    if (feedObserver != null)
                    {
                        feedObserver.onFeedChanged(_data.getValue(), feedItem);
                    }
                }

                OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();

                /*
                This is a 'pseudo removal' if there is no action to perform (a null or empty action)
                'pseudo removal' = removed locally from the UI but not from the server
                 */
                if (!StringUtils.isNullOrWhiteSpace(actionUrl))
                {
                    // The person is resolved from the subject against the current user context,
                    // and the action runs through a new web service loader.
                    performFeedItemAction(subject.findPerson(fetchUserContext()), feedItem, actionUrl, new FeedWebServiceLoader());
                }
                // Only the first subject holding the item is changed. Later subjects are not
                // searched.
                return;
            }
        }
    }

    /**
     * Sorts and filters the subjects and sets them to the FeedSubjectsLiveData object.
     * @param subjects  The subjects to display.
     * @param lastSelectedPerson the last selected person whose feed items we should sort (if the selected person has changed).
     */
    public void setSubjects(List<Subject> subjects, IPEPerson lastSelectedPerson)
    {
        // Created here as well, so subjects can be set before getFeedLiveData is called.
        if (_data == null)
        {
            _data = new FeedSubjectsLiveData(this);
        }
        List sortedSubjects = sortSubjects(_selectedPerson, _people, subjects, lastSelectedPerson);
        UserContext userContext = fetchUserContext();
        if (userContext != null)
        {
            // Filtering happens after sorting and uses the user context current now, which may
            // differ from the one used for the load.
            sortedSubjects.removeIf(subject -> isSubjectHidden(userContext, (Subject) subject));
        }
        _data.setValue(sortedSubjects);
        // Audit the explore more items of the first subject
        List<Subject> value = _data.getValue();
        // Audits only after a successful load and when the selected person's features are
        // partially or fully loaded. An error feed leaves the status at FAILURE or CANCELED, so it
        // is never audited.
        if (value != null && !value.isEmpty() && getLoadingStatus() == LoadingStatus.SUCCESS &&
                (_selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED ||
                _selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED))
        {
            FeedWebServiceLoader loader = new FeedWebServiceLoader();
            // Only the first subject's explore more group is audited, and that is the selected
            // person's subject when one matched.
            loader.auditExploreMoreView(_selectedPerson, value.get(0).getExploreMoreItem());
        }
    }

    /**
     * Sets the flag that makes the next PATIENT_ACCESSES_UPDATED broadcast reload the feed right away
     * instead of marking it for a pending refresh.
     * @param flag The value to set the skipNextLoad flag to.
     */
    public void setSkipNextLoad(boolean flag)
    {
        _skipNextLoad = flag;
    }

    /**
     * Registers the broadcast receivers and returns the feed's LiveData.
     * @param context   The application's context.
     * @param userContext   The user context for the current user.
     * @return  A LiveData object that allows the caller to observe changes to the feed.
     */
    public LiveData<List<Subject>> observeFeed(Context context, UserContext userContext)
    {
        // The getters create the receivers and set their fields, so repeated observeFeed calls
        // register each receiver only once.
        if(_homePageReceiver == null)
        {
            BroadcastManager.registerReceiverForAction(getApplication(), getFeedReceiver(userContext), "com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED");
        }

        if(_patientAccessReceiver == null)
        {
            BroadcastManager.registerReceiverForAction(getApplication(), getAccessReceiver(userContext),
                    "patientAccessesUpdated");
        }

        FeedLoader loader = new FeedWebServiceLoader();
        // The loader is used only if this is the first call to getFeedLiveData.
        return getFeedLiveData(context, userContext, loader);
    }

    /**
     * Public setter for promoted feed items
     * @param promotedLayout - The value to set if promoted is enabled
     */
    public void setPromotedLayout(boolean promotedLayout)
    {
        this._promotedLayout = promotedLayout;

    }

    public IPEPerson getSelectedPerson()
    {
        return _selectedPerson;
    }

    /**
     * True while an access update has been deferred and no load response has arrived since.
     */
    public boolean needsRefresh()
    {
        return _needsRefresh;
    }

    /**
     * removeFeedItem casts every observer of the feed to this type and calls onFeedChanged with
     * the whole list and the removed item.
     */
    public interface FeedObserver extends Observer
    {
        void onFeedChanged(Object feedItems, Object updatedFeedItem);
    }

    /**
     * getFeedLiveData accepts any implementation. The refresh, retry, pending and removal paths
     * always construct FeedWebServiceLoader.
     */
    public interface FeedLoader
    {
        void loadFeedItems(UserContext userContext, GetItemFeedRequest request, 
                           OnWebServiceCompleteListener successCallback, OnWebServiceErrorListener errorCallback);
        void performItemAction(IPEPerson currentlySelectedPerson, String actionUrl, 
                               OnWebServiceCompleteListener successCallback, OnWebServiceErrorListener errorCallback, 
                               FeedItem item);
    }

    /**
     * A non-static inner class so it can call the model's fetchUserContext.
     */
    private class FeedWebServiceLoader implements FeedLoader
    {
        @Override
        public void loadFeedItems(UserContext userContext, GetItemFeedRequest request,
                                  final OnWebServiceCompleteListener completeListener, OnWebServiceErrorListener errorListener)
        {
            // Without the HOME_PAGE feature, the error listener is called immediately with a null
            // exception, which leads to the error feed. The userContext must be non-null here.
            if (userContext.getOrganization() == null ||
                    !userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE))
            {
                errorListener.onWebServiceError(null);
                return;
            }
            // The request comes from the FeedItemAuditor singleton as a WebService. The wrapper
            // forwards the typed result, and run() starts the call.
            WebService wb = (WebService) FeedItemAuditor.getInstance().getMixedItemFeed(userContext, request);
            wb.setCompleteListener(new OnWebServiceCompleteListener<GetMixedItemFeedResponse>()
            {
                @Override
                public void onWebServiceComplete(GetMixedItemFeedResponse result)
                {
                    completeListener.onWebServiceComplete(result);
                }
            }).setErrorListener(errorListener).run();
        }

        @Override
        public void performItemAction(IPEPerson person,
                                      final String actionUrl,
                                      final OnWebServiceCompleteListener completeListener,
                                      final OnWebServiceErrorListener errorListener,
                                      final FeedItem item)
        {
            final ContextProvider contextProvider = ContextProvider.getInstance();
            final OrganizationContext organizationContext = contextProvider.getOrganizationContext();
            // With no organization context or users, or no HOME_PAGE feature, it returns without
            // calling either listener.
            if (organizationContext == null || organizationContext.getUsers() == null)
            {
                return;
            }

            final UserContext userContext = fetchUserContext();
            IPEOrganization organization = userContext != null ? userContext.getOrganization() : null;
            if (organization == null || !organization.isFeatureAvailable(SupportedFeature.HOME_PAGE))
            {
                return;
            }

            // A patient acts within its patient context. Any other person acts within the first
            // user's context.
            if (person instanceof IPEPatient)
            {
                IPEOrganization currentOrg = userContext.getOrganization();
                IPEUser userObject = userContext.getUser();
                IPEPatient patientObject = (IPEPatient) person;

                PatientContext patientContext = contextProvider.getPatientContext(currentOrg, userObject, patientObject);
                performAction(patientContext, actionUrl, completeListener, errorListener, item);
            }
            else
            {
                performAction(userContext, actionUrl, completeListener, errorListener, item);
            }
        }

        private void performAction(UserContext context, String actionUrl, 
                                   final OnWebServiceCompleteListener completeListener, 
                                   final OnWebServiceErrorListener errorListener, FeedItem item)
        {
            // Strips the scheme prefix, so the prefix followed by x/y yields x/y. A URL without
            // the prefix produces an empty action.
            String action = actionUrl.startsWith("epichttp://") ?
						    actionUrl.substring("epichttp://".length()) : "";
            // Without cross-organization information, the item counts as not external and uses an
            // empty organization id.
            boolean isExternal = item.getCareEverywhereInformation() != null && item.getCareEverywhereInformation().isExternal();
            String organizationId = item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation().getOrganizationID() : "";
            Object auditorTask = FeedItemAuditor.getInstance().performFeedItemAction(context, action, isExternal, organizationId);
            WebService wb = (WebService) auditorTask;
            wb.setCompleteListener(completeListener).setErrorListener(errorListener).run();
        }

        /**
         * Audits the explore more items viewed for the given person.
         */
        public void auditExploreMoreView(IPEPerson person, ExploreMoreGroupItem groupItem) {
            if (person == null || groupItem == null)
            {
                return;
            }

            ContextProvider contextProvider = ContextProvider.getInstance();
            OrganizationContext organizationContext = contextProvider.getOrganizationContext();
            // Any missing piece of the organization context, or the EXPLORE_MORE_AUDITING feature
            // being unavailable, ends the audit silently.
            if (organizationContext == null || organizationContext.getOrganization() == null || 
                    organizationContext.getUsers() == null || organizationContext.getUsers().size() <= 0)
            {
                return;
            }

            UserContext userContext = fetchUserContext();
            
            if (userContext == null || userContext.getOrganization() == null || 
                !userContext.getOrganization().isFeatureAvailable(SupportedFeature.EXPLORE_MORE_AUDITING))
            {
                return;
            }

            List<ExploreMoreItem> exploreMoreItemList = groupItem.getExploreMoreItems();
            ArrayList<String> cctEncryptedIds = new ArrayList<>();
            // Only non-blank encrypted ids are collected. If all are blank, a request with an
            // empty list is still sent.
            for (ExploreMoreItem item : exploreMoreItemList)
            {
                if (!StringUtils.isNullOrWhiteSpace(item.getEncryptedCctId()))
                {
                    cctEncryptedIds.add(item.getEncryptedCctId());
                }
            }

            AuditExploreMoreViewRequest auditExploreMoreViewRequest = new AuditExploreMoreViewRequest(cctEncryptedIds);
            // A user is audited through the user service. Any other person is cast to IPEPatient
            // and audited within its patient context.
            if (person instanceof IPEUser)
            {
                ExploreMoreServiceProvider.getInstance().createUserService(userContext, auditExploreMoreViewRequest).run();
            }
            else
            {
                // Get the patient context
                PatientContext patientContext = contextProvider.getPatientContext(organizationContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
                // Send explore more view request
                ExploreMoreServiceProvider.getInstance().createPatientService(patientContext, auditExploreMoreViewRequest).run();
            }
        }
    }
}
