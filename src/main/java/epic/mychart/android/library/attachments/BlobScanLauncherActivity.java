/*
 * Opens a scanned blob as a PDF, using the query parameters passed in its intent. onCreate reads
 * blobKey, eordId, displayName and h2g_org_id from the "queryparameters" extra, and finishes at
 * once if the list or either key is missing. loadContent shows the loading panel, and
 * onContentFailed starts the fetch. On success the bytes go to PdfViewerActivity and this activity
 * finishes. On failure an alert is shown, and either its button or a dismissal finishes the
 * activity.
 */
package epic.mychart.android.library.attachments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class BlobScanLauncherActivity extends TitledMyChartActivity implements IRemoteOrganizationSupport {
    private Context context;
    private View loadingView;
    private String eordId;
    private String blobKey;
    private String displayName;
    /**
     * Starts empty and is replaced only when an h2g_org_id parameter is present.
     */
    private String orgId = "";

    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onContentFailed() {
        // hasCachedContent and isDataAvailable both return false, and this hook is the only caller
        // of fetchBlob in this class.
        fetchBlob();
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
        // loadingView must be looked up here, because showLoadingView, hideLoadingView and
        // showLoadError use it without a null check.
        loadingView = findViewById(R.id.Loading_Container);
        //Initialize loading title
        ((TextView)findViewById(R.id.wp_loading_message)).setText(R.string.wp_document_loading_title);
        showLoadingView();
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object session) {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The null check covers the early finish() calls in onCreate, which can run before
        // loadContent has found the view.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }

        ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if(parameters == null){
            finish();
            return;
        }

        //Extract query parameters
        for(Parameter param : parameters){
            String paramName = param.getName();
            // Names match case-insensitively, so "BLOBKEY" also fills blobKey. If a name repeats,
            // the last value wins, and unknown names are ignored.
            if ("blobKey".equalsIgnoreCase(paramName)) {
                blobKey = param.getValue();
            }
            else if ("eordId".equalsIgnoreCase(paramName)) {
                eordId = param.getValue();
            }
            else if ("displayName".equalsIgnoreCase(paramName)) {
                displayName = param.getValue();
            }
            else if ("h2g_org_id".equalsIgnoreCase(paramName)) {
                orgId = param.getValue();
            }
        }

        // fetchBlob needs both keys, so a null or empty value for either one ends the activity
        // here.
        if(StringUtils.isNullOrEmpty(blobKey) || StringUtils.isNullOrEmpty(eordId)){
            finish();
            return;
        }

        // Kept as the activity itself so showLoadError can use it for the alert dialog.
        context = this;
    }

    private void fetchBlob() {
        AttachmentUploader.fetchBlobScan(blobKey, eordId, orgId, new AttachmentUploader.BlobCallback() {
            @Override
            public void onSuccess(byte[] blob) {
                // The callback may arrive after the activity started closing; in that case no
                // views are touched and no activity is started.
                if (!isFinishing() && !isDestroyed()) {
                    hideLoadingView();
                    // displayName stays null if no such parameter was passed. The raw bytes go to
                    // the viewer, and the finish() that follows removes this launcher from the
                    // back stack.
                    startActivity(PdfViewerActivity.createIntent(getBaseContext(), blob, displayName, true, true, ""));
                    AuditLogger.logDocumentViewed("");
                    finish();
                }

            }

            @Override
            public void onFailure(WebServiceFailedException ex) {
                if (!isFinishing() && !isDestroyed()) {
                    showLoadError();
                }
            }
        });
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        this.loadingView.setVisibility(View.VISIBLE);
    }

    private void showLoadError() {
        hideLoadingView();

        // The message is formatted with the current server's brand name. Both the OK click and any
        // dismissal finish the activity, so the launcher never stays open behind the error.
        AlertDialogHelper.showAlertDialog(context, null, getString(R.string.wp_document_center_load_Failed, WebServer.getCurrent().getMyChartBrandName()), getString(R.string.wp_generic_ok), new AlertDialogHelper.AlertDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

            @Override
            public void onDismiss(DialogInterface di) {
                finish();
            }
        });
    }


}
