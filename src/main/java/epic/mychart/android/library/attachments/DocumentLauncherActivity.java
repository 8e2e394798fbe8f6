/*
 * Fetches a document named by the query parameters in its intent and hands it to AttachmentActions
 * to open. onCreate reads dcsId, dcsExt, org/orgId and useSourceEncryption plus a SKIP_PREVIEW
 * extra, and finishes if dcsId is missing. loadContent shows the loading panel, and
 * onContentFailed fetches the document; on success it calls onContentReady, which logs, hides the
 * panel and opens the attachment. The open callbacks either finish on failure or set
 * finishOnResult, so the next post-login activity result closes the launcher after that result has
 * had a chance to write the bytes to a user-chosen URI.
 */
package epic.mychart.android.library.attachments;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.messages.AttachmentActions;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Loads a document from the query parameters in its intent and opens it.
 */
public class DocumentLauncherActivity extends TitledMyChartActivity {
    private Context context;
    private View loadingView;
    /**
     * Set only after a successful open. onPostLoginActivityResult reads it to finish on the next
     * result rather than immediately.
     */
    private boolean finishOnResult;
    private String dcsId = "";
    private String dcsExt = "";
    private String orgId = "";
    /**
     * Parsed with Boolean.parseBoolean, so only a case-insensitive "true" turns it on; "yes" or
     * null leaves it false.
     */
    private boolean useSourceEncryption = false;
    private boolean skipPreview;
    /**
     * Null until fetchDocument succeeds. Both onContentReady and the result handler read it.
     */
    private Attachment attachment;

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected void onContentReady() {
        // Runs on every call, before the visibility check below.
        AuditLogger.logDocumentViewed(attachment.getId());
        //Hide the loading view
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            hideLoadingView();

            if (skipPreview) {
                AttachmentActions.openWithoutPreview(attachment, context, this::onPreviewComplete);
            }
            else {
                //Download / open the attachment
                AttachmentActions.openWithPreview(attachment, context, this::onDownloadComplete);
            }
        }
    }

    /**
     * Called when download/preview of the document completes.
     * If the download/preview failed, the activity finishes. If it succeeded, we set a flag
     * that will cause {@link #finish()} to get called on the next activity result.
     */
    private void onPreviewComplete(boolean didSucceed) {
        if (didSucceed) {
            finishOnResult = true;
        } else {
            finish();
        }
    }

    private void onDownloadComplete(boolean didSucceed) {
        // Handles the openWithPreview path the same way onPreviewComplete handles
        // openWithoutPreview.
        if (didSucceed) {
            finishOnResult = true;
        } else {
            finish();
        }
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();

        // Passes the status bar, action bar and container views of the shared layout, so system
        // bar insets are applied to each of them.
        MyChartActivitySystemBarsKt.applySystemBarInsets(
                this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_general_fragment_container)
        );
    }

    @Override
    protected void onContentFailed() {
        // hasCachedContent and isDataAvailable both return false, and this is the only place in
        // the class that calls fetchDocument.
        AttachmentUploader.fetchDocument(dcsId, orgId, useSourceEncryption, new AttachmentUploader.DocumentCallback() {
            @Override
            public void onSuccess(Attachment attachment) {
                DocumentLauncherActivity.this.attachment = attachment;
                //If a DCS Ext was passed in, make sure it's set on the Attachment
                if (TextUtil.isNullOrEmpty(attachment.getExtension()) && !TextUtil.isNullOrEmpty(dcsExt)) {
                    DocumentLauncherActivity.this.attachment.setExtension(dcsExt);
                }

                // prepare runs before onContentReady, so the attachment is prepared by the time
                // AttachmentActions opens it.
                DocumentLauncherActivity.this.attachment.prepare(getApplicationContext());

                onContentReady();
            }

            @Override
            public void onFailure(WebServiceFailedException ex) {
                // If the panel is already hidden, for example after finish(), no dialog is shown.
                if (loadingView.getVisibility() == View.VISIBLE) {
                    //Show a dialog that the download failed and hide the loading view
                    hideLoadingView();
                    // Both the OK click and a dismissal finish the activity.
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
        });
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
    public void finish() {
        // The null check covers finish() calls from onCreate that can happen before loadContent
        // has found the view.
        super.finish();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Nothing to save.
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
        if (parameters == null) {
            finish();
            return;
        }

        //Extract query parameters
        for (Parameter parameter : parameters) {
            // Names are matched case-insensitively. A later duplicate overwrites an earlier one,
            // and unknown names are skipped.
            if ("dcsId".equalsIgnoreCase(parameter.getName())) {
                dcsId = parameter.getValue();
                // A '+' in a query value can arrive as a space after form decoding, so spaces are
                // turned back into '+'; for example, "ab cd" becomes "ab+cd".
                dcsId = dcsId.replaceAll(" ", "+");
            }
            else if ("dcsExt".equalsIgnoreCase(parameter.getName())) {
                dcsExt = parameter.getValue();
            }
            else if ("org".equalsIgnoreCase(parameter.getName()) || "orgId".equalsIgnoreCase(parameter.getName())) {
                orgId = parameter.getValue();
            }
            else if ("useSourceEncryption".equalsIgnoreCase(parameter.getName())) {
                useSourceEncryption = Boolean.parseBoolean(parameter.getValue());
            }
        }

        if (StringUtils.isNullOrEmpty(dcsId)) {
            finish();
            return;
        }

        context = this;
        // Defaults to false, which makes onContentReady use openWithPreview.
        skipPreview = getIntent().getBooleanExtra("DocumentLauncherActivity.SKIP_PREVIEW", false);
    }

    @Override
    protected boolean handleSession(Object session) {
        return false;
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);

        // Only an OK result for request code 733 writes anything. The attachment bytes go to the
        // URI returned in data, opened in write mode.
        if (requestCode == 733 && resultCode == Activity.RESULT_OK) {
            Uri uri = null;

            if (data != null) {
                uri = data.getData();
            }

            // Nothing is written if no URI came back or the attachment has no data.
            if (uri != null && attachment != null && attachment.getData() != null) {
                try {
                    FileUtil.writeBytesToDescriptor(getContentResolver().openFileDescriptor(uri, "w"),
                            attachment.getData());

                    ToastUtil.makeText(this, R.string.wp_file_download_success_message,
                            Toast.LENGTH_SHORT).show();

                    // Show a notification that the download finished.
                    NotificationUtil.showNotification(
                            this,
                            50002,
                            new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
                            PendingIntent.FLAG_UPDATE_CURRENT,
                            getString(R.string.app_name),
                            getString(R.string.wp_file_download_success_message)
                    );
                }
                catch (FileNotFoundException e) {
                    // A file-not-found error only shows a toast; the finish check below still
                    // runs.
                    ToastUtil.makeText(this, R.string.wp_file_download_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Runs for any request code and result, so once an open has succeeded, the first result
        // that arrives closes the launcher.
        if (finishOnResult) {
            finish();
        }
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        this.loadingView.setVisibility(View.VISIBLE);
    }
}
