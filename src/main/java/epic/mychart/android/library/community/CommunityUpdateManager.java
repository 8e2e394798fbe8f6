/*
 * Asks the server whether community data has updates and broadcasts the outcome, and separately
 * fetches the organizations that offer a feature. checkForUpdates starts a request unless the
 * status counter already reads 1. requestUpdateStatus builds a patient context and passes the
 * stored updating keys and the marker to the service factory. Both the completion and the error
 * listeners end in CommunityUtil.broadcastUpdating. The status, marker and organization-id set are
 * shared state that callers adjust through the setters, and setUpdateStatus(-1) also wipes the
 * updating preferences. fetchOrganizationsWithFeature posts an XML request through CustomAsyncTask
 * and hands either a parsed list or a failure to its callback.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.utilities.XmlWritable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A communication manager to handle requests for check community status update notification
 */

public final class CommunityUpdateManager {

    /**
     * Created on the first getInstance call and then returned to every caller, so the fields below
     * act as process-wide state.
     */
    private static CommunityUpdateManager instance;
    /**
     * Request state: 1 while a request is running, -1 at start and after a missing patient
     * context; any other value comes from callers of setUpdateStatus.
     */
    private AtomicInteger updateStatus = new AtomicInteger(-1);
    /**
     * Sent as the third argument of createService, which the factory passes on as the Feature
     * parameter; it starts at "-1" and is put back to "-1" when no patient context exists.
     */
    private String updateMarker = "-1";

    // Use Set, avoid duplicates ids
    private Set organizationIds = new HashSet<>();

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private CommunityUpdateManager() {

    }

    /**
     * Get global instance of community update manager.
     * @return instance of {@link CommunityUpdateManager}
     */
    public static CommunityUpdateManager getInstance() {
        if (instance == null) {
            instance = new CommunityUpdateManager();
        }

        return instance;
    }

    /**
     * Request community update status.
     */
    public static void checkForUpdates(Context context) {
        CommunityUpdateManager manager = getInstance();
        // 1 marks a request that is still in progress
        if (manager.updateStatus.get() != 1) {
            // Any value other than 1, including the initial -1, lets a new request start.
            manager.requestUpdateStatus(context);
        }
    }

    /**
     * Set has update status flag.
     */
    public void setUpdateStatus(Context context,int status) {
        updateStatus.set(status);
        // Only -1 clears preferences; setUpdateStatus(ctx, 0) just stores 0, while
        // setUpdateStatus(ctx, -1) also removes every key in the updating preferences file.
        if (updateStatus.get() == -1) {
            String prefsName = CommunityUtil.getUpdatingPrefsName();
            // A null name means there is no preferences file to clear, so only the counter
            // changes.
            if (prefsName != null) {
                SharedPreferences updaterPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = updaterPrefs.edit();
                // clear removes all keys in this file and apply writes the change to disk in the
                // background.
                editor.clear().apply();
            }
        }
    }

    /**
     * Clear all organization ids.
     */
    public void clearOrganizationIds() {
        organizationIds.clear();
    }

    /**
     * Add the organization id list
     */
    public void addOrganizationIds(List ids) {
        // The set keeps one copy of each id, so adding ["a", "a", "b"] to an empty set leaves two
        // entries.
        organizationIds.addAll(ids);
    }

    /**
     * Check whether the current organization id exists.
     */
    public boolean containsOrganizationId(String organizationId) {
        return organizationIds.contains(organizationId);
    }

    /**
     * Set the community update marker.
     * @param marker update marker.
     */
    public void setUpdateMarker(String marker) {
        // The value is stored as given and goes out with the next request.
        updateMarker = marker;
    }

    private void requestUpdateStatus(Context context) {

        // Set before anything else so checkForUpdates ignores repeat calls while this request is
        // under way.
        updateStatus.set(1);
        // The context is resolved from the current server, current user and selected patient
        // together.
        PatientContext currentContext = ContextProvider.getInstance().getPatientContext(
                WebServer.currentServer,
                WPUser.getCurrentUser(),
                WPUser.getSelectedPatient()
        );

        // Without a context there is nothing to address the call to, so listeners hear "not
        // updating", the ids, status and marker return to their starting values, and no request is
        // sent.
        if (currentContext == null) {
            CommunityUtil.broadcastUpdating(context, null, false);
            clearOrganizationIds();
            updateStatus.set(-1);
            updateMarker = "-1";
            return;
        }

        // Keys kept by CommunityUtil become the DxoIds parameter of the request.
        List organizationIds = CommunityUtil.getUpdatingKeys(context);
        // createService only builds the call; run starts it, and the lambdas capture the context
        // so the listeners can broadcast once the call ends.
        CommunityWebServiceProvider.getFactory().createService(currentContext, organizationIds, updateMarker)
                .setCompleteListener(communityUpdate -> onUpdateStatusResponse(context, communityUpdate))
                .setErrorListener(wsfe -> onUpdateStatusFailed(context, wsfe))
                .run();
    }

    /**
     * The exception's details are not used; the failure is only broadcast as "not updating".
     */
    private static void onUpdateStatusFailed(Context context, WebServiceFailedException wsfe) {
        CommunityUtil.broadcastUpdating(context, null, false);
    }

    private static void onUpdateStatusResponse(Context context, GetCommunityUpdateStatusResponse communityUpdate) {
        // A null response is broadcast the same way as a failure.
        if (communityUpdate != null) {
            CommunityUtil.broadcastUpdating(context, communityUpdate, true);
        } else {
            CommunityUtil.broadcastUpdating(context, null, false);
        }
    }

    public interface CommunityCallback {

        void onLoadFailed();

        void onOrganizationsLoaded(List organizations);
    }

    /**
     * Asks the server for organizations that offer the given feature. The callback may be null. A
     * failure reaches onLoadFailed either from the task result or from an exception while
     * posting.
     */
    public static void fetchOrganizationsWithFeature(final CommunityCallback callback, final String feature) {
        // The anonymous XmlWritable receives both outcomes: errors through onWebServiceError and
        // the raw response text through onWebServiceComplete.
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(MyChartError error) {
                // Only failure is reported here. A successful result arrives through onWebServiceComplete
                // instead.
                boolean success = error.isSuccess();
                if (callback != null) {
                    if (!success) {
                        callback.onLoadFailed();
                    }
                }
            }

            @Override
            public void onWebServiceComplete(Object response) {
                // The cast expects the raw response as a String; any other type throws
                // ClassCastException.
                String respString = (String) response;
                parseOrganizations(respString);
            }

            public void parseOrganizations(String response) {
                // Reads the first GetOrganizationsWithAccessToFeatureResponse element into an
                // OrganizationListParser.
                OrganizationListParser parser = XmlUtils.parseFirstObject(response, "GetOrganizationsWithAccessToFeatureResponse", OrganizationListParser.class);
                if (callback != null) {
                    List portOrganizations = parser.getOrganizations();
                    // The list is copied into a new ArrayList, so the callback's list is separate
                    // from the parser's.
                    List organizations = new ArrayList(portOrganizations);
                    callback.onOrganizationsLoaded(organizations);
                }
            }
        });

        try {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            // The call is named getOrganizationsWithAccessToFeature and is routed with the current
            // user's proxy index.
            task.postWithTimeout("getOrganizationsWithAccessToFeature", buildOrganizationsRequest(feature), WPUser.getProxyIndex());
        } catch(Exception e) {
            if(callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * For feature "X" this yields a UTF-8 document whose
     * GetOrganizationsWithAccessToFeatureRequest root holds one Feature element containing X.
     */
    private static String buildOrganizationsRequest(String feature) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
        writer.startUtf8Document();
        writer.startTag("GetOrganizationsWithAccessToFeatureRequest");
        writer.writeTextElement("Feature", feature);
        writer.endTag("GetOrganizationsWithAccessToFeatureRequest");
        writer.endDocument();
        return writer.toString();
    }
}
