package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.community.GetCommunityUpdateStatusResponse;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.community.WebCommunityUpdateMyAccountsActivity;
import epic.mychart.android.library.customobjects.LogoDrawable;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.LoginTokenRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for accessing H2G (community) features
 */
public final class CommunityUtil {

    /**
     * Leading part of the preferences file name built by getUpdatingPrefsName. Changing it leaves
     * update flags that were already written in a file nothing reads.
     */
    private static final String UPDATING_PREFS_NAME_SUFFIX = "epic.mychart.android.library.utilities.COMMUNITY_DATA_ISUPDATING_PREFS_PREFIX";

    public enum CommunityConsentStatus {
        NoStatus(0),
        CommunityInactive(1),
        Prompt(2),
        CommunityActive(3);

        private final int _value;

        CommunityConsentStatus(int val) {
            _value = val;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any value not in the table, including negatives, maps to NoStatus rather than null.
         */
        public static CommunityConsentStatus getEnum(int val) {
            for (CommunityConsentStatus s : values()) {
                if (s.getValue() == val) {
                    return s;
                }
            }
            return NoStatus;
        }

    }

    /**
     * An enum of statuses from CommunityLinkData values table
     */
    public static enum CommunityLinkStatus {
        Blank(0),
        Success(1),

        SessionTokenRequested(2),
        SessionTokenObtained(3),
        SessionTokenFailed(4),

        TicketObtained(5),
        TicketFailed(6),
        DataRequestFailed(7),

        /** A separate status for accounts which are known to be inactive */
        MissingDataDueToInactiveAccount(1000);

        private final int _value;

        CommunityLinkStatus(int val) {
            _value = val;
        }

        /**
         * Unknown values map to Blank rather than null, so once converted they cannot be told
         * apart from a stored Blank.
         */
        public static CommunityLinkStatus getEnum(int val) {
            for (CommunityLinkStatus s : values()) {
                if (s.getValue() == val) {
                    return s;
                }
            }
            return Blank;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * @return An intent that points to the update external accounts page.
     */
    public static Intent createCommunityUpdateIntent(Context packageContext, IH2GManageMyAccountComponentAPI.CommunityUpdateContext context) {
        // Returns null when the user lacks the feature bit, the MANAGEEXTERNALACCOUNTS security
        // point or proxy permission, so callers must check before starting the activity.
        if (canManageExternalAccounts()) {
            // The H2GPPR2D2 bit selects the update page; without it the link-organization page is
            // used.
            if (WPUser.hasFeatureBit(EpicServicesAvailable2019.H2GPPR2D2)) {
                return WebCommunityUpdateMyAccountsActivity.createUpdateIntent(packageContext, context);
            } else {
                return WebCommunityManageMyAccountsActivity.createLinkOrgIntent(packageContext, context);
            }
        }

        return null;
    }

    /**
     * Builds a deeplink URL for the specified deeplink feature with the specified org and currently linked wprid.
     * @param deepLinkFeatureIdentifier The deeplink feature type.
     * @param wprIds A comma-delimited list of currently linked wprids.
     * @param orgId The organization ID of the org that the deeplink should use.
     * @return The deeplink URL.
     */
    public static String buildDeepLink(DeepLinkFeatureIdentifier deepLinkFeatureIdentifier, String wprIds, String orgId) {
        // Both values are stored even when null, since HashMap accepts null values.
        HashMap<String, String> deepLinkParameters = new HashMap<>();
        deepLinkParameters.put("wprid", wprIds);
        deepLinkParameters.put("orgid", orgId);

        return DeepLinkManager.createDeepLinkUrl("epichttp://", deepLinkFeatureIdentifier, deepLinkParameters);
    }

    /*
     * Notifies all components that the status of a linked community may have changed.
     */
    public static void sendConnectionUpdateBroadcast(Context packageContext) {
        // Receivers match on this exact action string, so it must stay in step with their filters.
        BroadcastManager.sendBroadcastAction(packageContext, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_COMMUNITY_CONNECTION_UPDATE");
    }

    /**
     * Updates and shows (or hides) the community refresh banner by broadcasting the specified info.
     * @param packageContext The application context to send the broadcast from.
     */
    public static void broadcastRefreshBanner(Context packageContext, CommunityDataSourceRefreshView.CommunityDataRefreshInfo info) {
        Intent intent = new Intent("epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_UPDATE_COMMUNITY_REFRESH_BANNER");
        // The info is carried under this extra key, and receivers read it by the same name.
        intent.putExtra("IMyChartRefComponentAPI#EXTRA_COMMUNITY_REFRESH_BANNER_INFO", info);

        BroadcastManager.sendBroadcast(packageContext, intent);
    }

    /**
     * Broadcast that the community data is updating or not updating based on the current prefs.
     * @param packageContext The application context to send the broadcast from.
     * @param response The GetCommunityUpdateStatusResponse if one exists.
     * @param isUpdating Is the community data updating or not.
     */
    public static void broadcastUpdating(Context packageContext, GetCommunityUpdateStatusResponse response, boolean isUpdating) {
        // The updating flag is always sent. The response extra is present only when a response
        // exists, so receivers must allow it to be missing.
        Bundle extras = new Bundle();
        extras.putBoolean("CommunityUtil#BUNDLE_EXTRA_COMMUNITY_UPDATE_STATUS", isUpdating);
        if (response != null) {
            extras.putSerializable("CommunityUtil#BUNDLE_EXTRA_COMMUNITY_UPDATE_RESPONSE", response);
        }
        Intent intent = new Intent("epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_DATA_UPDATING");
        // The flag and the response travel inside a nested Bundle under this key, not as top-level
        // intent extras.
        intent.putExtra("CommunityUtil#EXTRA_COMMUNITY_DATA_UPDATE_RESULT", extras);
        BroadcastManager.sendBroadcast(packageContext, intent);
    }

    /**
     *
     * @param packageContext The application context to use for loading the image.
     * @param orgInfo The org info to load the logo for.
     * @param imageView The image view to load the logo into. This image view will have its src cleared and replaced with the logo.
     */
    public static void loadOrgLogo(Context packageContext, OrganizationInfo orgInfo, final ImageView imageView) {
        final Context context = packageContext;
        final int color = ColorUtil.getColorSafe(packageContext, R.color.wp_LightGrey);

        IImageLoaderListener loadImageListener = new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, IImageDataSource source) {
                // Both colours passed to LogoDrawable are the same light grey.
                LogoDrawable drawable = new LogoDrawable(context, color, color);
                drawable.setBitmap(image.getBitmap());
                imageView.setImageDrawable(drawable);
            }

            @Override
            public void onImageLoadFailed(IImageDataSource source) {
                // On failure the view shows the bundled default logo instead of staying empty.
                imageView.setImageResource(R.drawable.wp_external_data_default_logo);
            }
        };

        ImageLoader.loadImage(context, orgInfo, loadImageListener);
    }

    /**
     * Sets the related updating shared preference value to the specified value. This function does nothing if the prefs name cannot be generated.
     * @param packageContext The application context to create the shared preferences with.
     * @param isUpdating The new value to use in the prefs.
     * @param orgInfoId The member IDs to get the community data for.
     * @param orgInfoName The member names to get the community data for.
     */
    public static void updateUpdatingPrefs(Context packageContext, Boolean isUpdating, String orgInfoId, String orgInfoName) {
        // Without a current server no file name exists, so the update is silently skipped.
        String prefName = getUpdatingPrefsName();
        if (prefName != null) {
            SharedPreferences prefs =  packageContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // A null name means the org's stored name is reused. If none was stored, this org was
            // never marked as updating here, so the call returns without writing or removing
            // anything.
            if (orgInfoName == null) {
                // maintain the original name of the org whose status is being updated.
                orgInfoName = prefs.getString(orgInfoId, null);
                if (orgInfoName == null) {
                    // this means that we ran into the updated notification for an org that we didn't request
                    // if this happens, don't add anything to the list.
                    return;
                }
            }

            // isUpdating is unboxed here, so a null value throws NullPointerException; callers
            // must pass true or false.
            if (isUpdating) {
                // apply writes asynchronously. The key is the org ID and the value its display
                // name, which getUpdatingKeys later drops.
                prefs.edit().putString(orgInfoId, orgInfoName).apply();
            }
            else {
                prefs.edit().remove(orgInfoId).apply();
            }
        }
    }

    /**
     * Shows the update completed toast for the specified strings.
     * @param packageContext The application context to use for the toast.
     * @param successOrgNames The names of the orgs that successfully updated. Comma delimited string.
     * @param errorOrgNames The names of the orgs that errored during update. Comma delimited string.
     */
    public static void showUpdateCompleteToast(Context packageContext, String successOrgNames, String errorOrgNames) {
        WPUser activeUser = WPUser.getCurrentUser();
        if (activeUser == null) { return; }

        final boolean isSuccessOrgNamesNullOrBlank = StringUtils.isNullOrWhiteSpace(successOrgNames);
        final boolean isErrorOrgNamesNullOrBlank = StringUtils.isNullOrWhiteSpace(errorOrgNames);
        // Nothing is shown when both name lists are null or blank, or when there is no current
        // user.
        if (isSuccessOrgNamesNullOrBlank && isErrorOrgNamesNullOrBlank) { return; }

        String toastText = "";
        String proxName = WebServer.getCurrent().getMyChartBrandName();
        String patName = activeUser.getNickname();

        if (!isSuccessOrgNamesNullOrBlank && isErrorOrgNamesNullOrBlank) {
            // Format arguments are the brand name, org names and patient nickname, followed by an
            // empty string that fills the last argument.
            toastText = packageContext.getString(R.string.wp_community_update_complete_notification_title, proxName, successOrgNames, patName, "");
        }
        else if (isSuccessOrgNamesNullOrBlank) {
            // The error-only case shows its own toast through ToastUtil and returns, so it never
            // reaches the Toast.makeText call below.
            ToastUtil.makeText(packageContext, packageContext.getString(R.string.wp_community_update_complete_with_error_notification_title, proxName, errorOrgNames, patName, ""), Toast.LENGTH_LONG).show();
            return;
        }
        else {
            toastText = packageContext.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title, proxName, successOrgNames, errorOrgNames, patName, "");
        }

        Toast.makeText(packageContext, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns if asynchronous loading is enabled.
     * @return whether or not to use asynchronous loading.
     */
    public static boolean isAsyncLoadingEnabled() {
        return WPUser.hasFeatureBit(EpicServicesAvailable2019.H2GPP_ASYN_LOADING);
    }

    /**
     * Returns if we should use the organization logo from the org's configuration items
     * @return whether or not to use org logo
     */
    public static boolean shouldUseOrgLogo(OrganizationContext organizationContext) {
        if (organizationContext != null) {
            IPEOrganization organization = organizationContext.getOrganization();
            if (organization != null) {
                return organization.isFeatureAvailable(SupportedFeature.SHOULD_USE_ORG_LOGO_CE);
            }
        }
        return false;
    }

    /**
     * Get whether given communityUrl is valid.
     *
     * @param communityUrl The community REDIRECT URL to check against.
     * @return Whether communityUrl is valid.
     */
    public static boolean isValidCommunityUrl(String communityUrl) {
        // Ensure that the URL doesn't point to an error page
        Uri communityUri = Uri.parse(communityUrl);
        // Starts as true, so any URL whose last segment is neither err.asp nor inside.asp counts
        // as valid, including one with no path. Only err.asp, or inside.asp whose first mode is
        // error, returns false.
        boolean shouldAddInsideDotAsp = true;
        String lastSegment = communityUri.getLastPathSegment();
        if (!TextUtil.isNullOrEmpty(lastSegment) && lastSegment.equalsIgnoreCase("err.asp")) {
            return false;
        }
        else if (!TextUtil.isNullOrEmpty(lastSegment) && lastSegment.equalsIgnoreCase("inside.asp")) {
            String modes = communityUri.getQueryParameter("mode");
            if (modes != null) {
                // A mode value of "," splits to an empty array, so the length check keeps the
                // index in range. Only the first value is compared: "error,foo" rejects the URL
                // but "foo,error" does not.
                String[] splitModes = modes.split(",");
                if (splitModes.length > 0 && splitModes[0].equalsIgnoreCase("error")) {
                    shouldAddInsideDotAsp = false;
                }
            }
        }
        return shouldAddInsideDotAsp;
    }

    /**
     * Display the information about the community accounts
     */
    public static void showCommunityInfo(Context context) {
        // Alerts are shown for the patient at index 0 of the current user, or of a new user when
        // none is current.
        AlertManager.getInstance()
                .showAlert(context, WPUser.getCurrentUserOrNew().getPatientAt(0));
    }

    /**
     * @return is workflow update enabled
     */
    public static boolean isWorkflowUpdateEnabled() {
        return WPUser.hasFeatureBit(EpicServicesAvailable2022.H2GPP_WORKFLOW_UPDATE);
    }

    /*
     * Helper method to standardize the generation of the shared preference file name.
     * Will return null if the current server is null.
     */
    public static String getUpdatingPrefsName() {
        WebServer currentWebServer = WebServer.currentServer;
        if (currentWebServer == null) { return null; }
        // The parts are joined with no separator: the prefix, org ID "123" and account ID "45"
        // give the prefix followed by "12345". Each server and account pair therefore reads and
        // writes its own preferences file.
        return UPDATING_PREFS_NAME_SUFFIX + currentWebServer.getOrganizationId() + WPUser.getCurrentUserOrNew().accountId;
    }

    /**
     * Gets the current updating keys. The keys of that pref are the IDs of the organizations that are updating.
     * @param packageContext The application context to use to get access to the shared preferences.
     * @return The organization IDs that are currently updating.
     */
    /**
     * @return true if the signed-in account has linked organizations (those whose updates are tracked).
     */
    public static boolean hasLinkedAccounts() {
        return MyChartManager.application != null && !getUpdatingKeys(MyChartManager.application).isEmpty();
    }

    public static List getUpdatingKeys(Context packageContext) {
        ArrayList list = new ArrayList<String>();
        String prefsName = CommunityUtil.getUpdatingPrefsName();
        // Returns an empty list, not null, when there is no current server.
        if (prefsName == null) { return list; }

        SharedPreferences prefs =  packageContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> updatingKeys = prefs.getAll();
        // Only the org IDs are returned; the stored names are dropped, and the order is whatever
        // the preferences map yields.
        list.addAll(updatingKeys.keySet());
        return list;
    }

    /*
     * Notifies components to refresh their Health to Go data
     */
    public static void broadcastRefreshH2GData(Context packageContext) {
        BroadcastManager.sendBroadcastAction(packageContext, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_H2G_DATA");
    }

    public static boolean canManageExternalAccounts(){
        // Checked in order with short-circuiting; the proxy check receives true when the current
        // user is not the patient.
        return WPUser.hasFeatureBit(EpicServicesAvailable2018.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)
                && WPUser.checkUserSecurityPoint("MANAGEEXTERNALACCOUNTS", WPUser.getCurrentUser())
                && LoginTokenRequester.isProxyAllowed(!(WPUser.getCurrentUserOrNew().isPatient()));
    }

    public static void broadcastRefreshR2D2Page(Context packageContext){
        BroadcastManager.sendBroadcastAction(packageContext, "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_REFRESH_R2D2_PAGE");
    }
}
