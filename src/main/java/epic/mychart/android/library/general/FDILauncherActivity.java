/*
 * Handles a deep-link launch: reads the launch parameters from the intent's "queryparameters"
 * list, then takes exactly one launch path in a fixed order of priority. The order is a custom
 * feature ID, then an app package, then an app URI with a store fallback, then an external URL,
 * and otherwise a "not supported" toast and finish. The custom-feature path passes this activity
 * as its callback. Results come back through onResult, which finishes once, or onFeatureLaunched,
 * which sets finishOnResume so the next onResume finishes the activity. That flag is saved in the
 * instance state and read again in onCreate, so a recreated activity finishes instead of launching
 * a second time.
 */
package epic.mychart.android.library.general;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.IFeatureLaunchListener;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureContextParameter;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class FDILauncherActivity extends TitledMyChartActivity implements CustomFeature.FeatureCallback, IFeatureLaunchListener, IRemoteOrganizationSupport {
    /**
     * Set by the first onResult call so that later calls return at once, which keeps the toast and
     * finish() from running more than once.
     */
    private boolean finished;
    /**
     * Set by onFeatureLaunched and stored under "finishonresume". When true, onResume finishes the
     * activity and onCreate returns early without launching anything.
     */
    private boolean finishOnResume = false;

    /**
     * The content-loading hooks below do nothing, and hasCachedContent and isDataAvailable both
     * return false, because this activity loads and shows no content of its own.
     */
    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onContentFailed() {
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    /**
     * Marks that the feature has started, so the next time this activity resumes it finishes.
     */
    @Override
    public void onFeatureLaunched() {
        finishOnResume = true;
    }

    /**
     * Intentionally empty; no confirmation handling is needed here.
     */
    @Override
    public void onConfirmed() {

    }

    /**
     * Called when the deeplinking process is complete, or if a deeplink cannot be handled.
     * Only the first call has an effect.
     *
     * @param bFeatureHidden True to show a message that the deeplink is not supported.
     */
    @Override
    public void onResult(boolean bFeatureHidden) {
        if (finished) {
            return;
        }
        finished = true;
        // Only a hidden or unsupported result shows the toast; a normal result just finishes.
        if (bFeatureHidden) {
            Toast.makeText(this, getString(R.string.wp_deeplink_notsupported), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    @Override
    protected int getLayoutResId() {
        // The general fragment container layout supplies the loading container shown in
        // onContentViewReady and the views given to the system-bar insets call.
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent, there is nothing to launch, so the else branch reports an unsupported
        // result.
        if (getIntent() != null) {
            String url = null;
            String packageName = null;
            String appUri = null;
            String appStoreUrl = null;
            String feature = null;
            String webId = null;
            String documentId = null;
            String csn = null;
            String ecsn = null;
            String nowEncounterCSN = null;
            String nowEncounterUCI = null;
            String ltkId = null;
            String ltkInstitution = null;
            String eordId = null;
            String edat = null;
            String webrtcContext = null;
            String h2gOrgId = null;
            String relayId = null;

            // Each parameter name is compared case-insensitively against every known key, and each
            // key sets its own variable. If a name appears twice, the later value wins: "csn=A"
            // followed by "CSN=B" leaves csn as B. Unknown names are ignored.
            List<Parameter> parameterList = getIntent().getParcelableArrayListExtra("queryparameters");
            for (Parameter p : parameterList) {
                if ("webid".equalsIgnoreCase(p.getName())) {
                    webId = p.getValue();
                }
                if ("androidid".equalsIgnoreCase(p.getName())) {
                    feature = p.getValue();
                }
                if ("package".equalsIgnoreCase(p.getName())) {
                    packageName = p.getValue();
                }
                if ("url".equalsIgnoreCase(p.getName())) {
                    url = p.getValue();
                }
                if ("documentid".equalsIgnoreCase(p.getName())) {
                    documentId = p.getValue();
                }
                if ("csn".equalsIgnoreCase(p.getName())) {
                    csn = p.getValue();
                }
                if ("ecsn".equalsIgnoreCase(p.getName())) {
                    ecsn = p.getValue();
                }
                if ("nowencountercsn".equalsIgnoreCase(p.getName())) {
                    nowEncounterCSN = p.getValue();
                }
                if ("nowencounteruci".equalsIgnoreCase(p.getName())) {
                    nowEncounterUCI = p.getValue();
                }
                if ("appuri".equalsIgnoreCase(p.getName())) {
                    appUri = p.getValue();
                }
                if ("appstoreurl".equalsIgnoreCase(p.getName())) {
                    appStoreUrl = p.getValue();
                }
                if ("ltkid".equalsIgnoreCase(p.getName())) {
                    ltkId = p.getValue();
                }
                if ("ltkinst".equalsIgnoreCase(p.getName())) {
                    ltkInstitution = p.getValue();
                }
                if ("eordId".equalsIgnoreCase(p.getName())) {
                    eordId = p.getValue();
                }
                if ("edat".equalsIgnoreCase(p.getName())) {
                    edat = p.getValue();
                }
                if ("webrtccontext".equalsIgnoreCase(p.getName())) {
                    webrtcContext = p.getValue();
                }
                if ("h2g_org_id".equalsIgnoreCase(p.getName())) {
                    h2gOrgId = p.getValue();
                }
                if ("relay".equalsIgnoreCase(p.getName())) {
                    relayId = p.getValue();
                }
            }

            // Fall back to the web ID when no Android ID was given
            if (StringUtils.isNullOrEmpty(feature)) {
                // The check treats empty the same as null, so a parameter "androidid" with an
                // empty value also falls back to webid; for example, "webid=abc" alone gives
                // feature "abc".
                feature = webId;
            }

            // If we're re-loading, carry forward our result if we have one.
            if (savedInstanceState != null) {
                // On recreation after a feature was launched, the flag is restored and onCreate
                // returns. This skips the relaunch and also the system-bar insets call at the end,
                // and onResume then finishes the activity.
                finishOnResume = savedInstanceState.getBoolean("finishonresume");
                if (finishOnResume) {
                    return;
                }
            }

            // A feature ID takes precedence: when it is present, package, appuri and url are never
            // looked at, even if they were supplied.
            if (!TextUtil.isNullOrEmpty(feature)) {
                // Each non-empty value adds one context parameter. Both csn and ecsn produce "CSN"
                // entries, so both can be in the list together; ecsn, eordId and edat pass the
                // extra true argument, while csn does not.
                List<FeatureContextParameter> encounters = new ArrayList<>();
                if (!TextUtil.isNullOrEmpty(csn)) {
                    encounters.add(new FeatureContextParameter("1", "CSN", csn));
                }
                if (!TextUtil.isNullOrEmpty(ecsn)) {
                    encounters.add(new FeatureContextParameter("1", "CSN", ecsn, true));
                }
                if (!TextUtil.isNullOrEmpty(eordId)) {
                    encounters.add(new FeatureContextParameter("1", "ORD", eordId, true));
                }
                if (!TextUtil.isNullOrEmpty(edat)) {
                    encounters.add(new FeatureContextParameter("1", "DAT", edat, true));
                }

                OrganizationInfo organizationInfo = null;

                // Without h2g_org_id, organizationInfo stays null and is passed to
                // launchWithOptions as null.
                if (!TextUtil.isNullOrEmpty(h2gOrgId)) {
                    organizationInfo = new OrganizationInfo(h2gOrgId, null, true);
                }

                // If we have an android feature, run it through the custom feature system
                CustomFeature customFeature = CustomFeature.createFull(feature, true, documentId, nowEncounterCSN, nowEncounterUCI, ltkId, null, relayId, ltkInstitution);
                // The popup warning is on only when webrtccontext is "1" in any letter case; a
                // missing or different value turns it off.
                customFeature.setShowPopupWarning(webrtcContext != null && webrtcContext.equalsIgnoreCase("1"));

                // This activity is passed both as the launching activity and as the callback, so
                // the feature system's results arrive in onResult or onFeatureLaunched above.
                customFeature.launchWithOptions(this, encounters, organizationInfo, this, true);
            } else if (!TextUtil.isNullOrEmpty(packageName)) {
                // When getLaunchIntent returns null for the package, onResult(true) shows the
                // unsupported toast and finishes.
                Intent intent = AuditLogger.getLaunchIntent(this, packageName, null);
                if (intent != null) {
                    AuditLogger.launchIntent(this, intent, null, false, 423, CustomFeature.WPFeatureType.APP, true);
                } else {
                    onResult(true);
                }
            } else if (!TextUtil.isNullOrEmpty(appUri)) {
                // The URI is opened with ACTION_VIEW. appStoreUrl is passed as the fallback and
                // stays null when the parameter was not supplied.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));

                AuditLogger.launchIntentWithStoreFallback(this, intent, null, false, 423, CustomFeature.WPFeatureType.APP, true, appStoreUrl);
            } else if (!TextUtil.isNullOrEmpty(url)) {
                launchExternalUrl(url);
            } else {
                // None of the launchable parameters had a value, so the link is reported as
                // unsupported.
                onResult(true);
            }
        } else {
            onResult(true);
        }
        // This runs on every path except the early return above, including paths that have already
        // called finish().
        MyChartActivitySystemBarsKt.applySystemBarInsets(this, this.findViewById(R.id.wp_sudo_status_bar), this.findViewById(R.id.wp_sudo_action_bar), this.findViewById(R.id.wp_root_component_view), this.findViewById(R.id.wp_main_layout_view), this.findViewById(R.id.wp_general_fragment_container));
    }

    /**
     * Launches the given URL in an external browser. When accessibility is enabled, a dialog first asks to confirm
     * the launch: if user selects "Yes", then the device browser is launched and action is finished. Otherwise, only
     * finish the action.
     *
     * @param url URL to launch in device browser
     */
    private void launchExternalUrl(final String url) {
        // With accessibility on, the launch waits for confirmation. Yes, No and dismissing the
        // dialog all end in finish(), so no outcome leaves the activity open.
        if (AccessibilityUtil.isAccessibilityEnabled(this)) {
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);

            dialogBuilder.setTitle(R.string.wp_mychart_custom_feature_external_launch_title);

            dialogBuilder.setPositiveButton(R.string.wp_mychart_custom_feature_external_launch_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebUtils.tryOpenExternalBrowser(FDILauncherActivity.this, url);
                    finish();
                }
            }).setNegativeButton(R.string.wp_mychart_custom_feature_external_launch_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

            dialogBuilder.create().show();
        } else {
            // Without accessibility, the browser opens right away and the activity finishes in the
            // same step.
            WebUtils.tryOpenExternalBrowser(this, url);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only after onFeatureLaunched or a restored flag, so returning from the launched
        // feature closes this activity.
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads, which lets the flag survive recreation.
        outState.putBoolean("finishonresume", finishOnResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();
        // The container is shown only if the layout has it, so the screen shows a loading state
        // while the launch happens.
        View loadingContainer = findViewById(R.id.Loading_Container);
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        // Always reports support for the H2G launch context.
        return true;
    }

    @Override
    protected boolean handleSession(Object session) {
        // Returning false means no session is handled here.
        return false;
    }
}
