/*
 * Asks the user whether to download or preview a TIFF document named in the query parameters of
 * its intent. onCreate shows its own loading layout, reads dcsId, org/orgId and
 * useSourceEncryption, then shows a choice dialog, and cancelling that dialog finishes the
 * activity. Download calls loadDocument, which fetches the document and hands the bytes to
 * DeviceUtil.saveFile. Preview calls openComponentIntent, which opens the document through a deep
 * link in a generic component activity and then finishes. After a save, onPostLoginActivityResult
 * writes the bytes to the chosen URI and finishes once finishAfterDownload is set.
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

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class TiffLauncherActivity extends TitledMyChartActivity {
    private Context context;
    private View loadingView;
    private String dcsId = "";
    private String dcsExt = "";
    private String orgId = "";
    private boolean useSourceEncryption = false;
    /**
     * Set by the save callback's onSuccess. The result handler finishes only when it is true, and
     * the save callback's onDismiss finishes only when it is false.
     */
    private boolean finishAfterDownload;
    /**
     * Filled in by loadDocument's success callback and read when the save result arrives.
     */
    private Attachment attachment;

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

    @Override
    protected boolean handleSession(Object session) {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // loadingView is used here without a check, which is why onCreate assigns it before any of
        // its early finish() calls.
        loadingView.setVisibility(View.GONE);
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
        // This layout supplies the loading panel and message used below. It is set before the
        // intent checks because finish() reads loadingView.
        setContentView(R.layout.wp_loading_dialog);
        loadingView = findViewById(R.id.Loading_Container);
        //Initialize loading title
        ((TextView)findViewById(R.id.wp_loading_message)).setText(R.string.wp_document_loading_title);

        if(getIntent() == null) {
            finish();
            return;
        }

        context = this;
        ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if(parameters == null){
            finish();
            return;
        }

        //Extract query parameters
        for(Parameter param : parameters){
            // Names match case-insensitively and the last duplicate wins. Only these three names
            // are read, so dcsExt keeps its empty default.
            if("dcsId".equalsIgnoreCase(param.getName())) {
                dcsId = param.getValue();
                // A '+' in a query value can arrive as a space after form decoding, so "ab cd"
                // becomes "ab+cd".
                dcsId = dcsId.replaceAll(" ", "+");
            }
            else if("org".equalsIgnoreCase(param.getName()) || "orgId".equalsIgnoreCase(param.getName())) {
                orgId = param.getValue();
            }
            else if("useSourceEncryption".equalsIgnoreCase(param.getName())) {
                // Only a case-insensitive "true" enables source encryption.
                useSourceEncryption = Boolean.parseBoolean(param.getValue());
            }
        }


        if(StringUtils.isNullOrEmpty(dcsId)){
            finish();
            return;
        }

        // The panel stays visible behind the choice dialog, and the chosen path hides it later.
        loadingView.setVisibility(View.VISIBLE);

        //Download or open?
        String message = getString(R.string.wp_generic_preview_or_download_document, getString(R.string.wp_generic_download).toLowerCase());
        AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlert(this, WebServer.getCurrentTheme(), "", message, true);
        alertDialogFragment.setPositiveButton(getString(R.string.wp_generic_download), this::onDownloadChosen);
        alertDialogFragment.setNegativeButton(getString(R.string.wp_generic_preview), this::onPreviewChosen);
        // Only cancellation is tied to finish(); a button press hands control to the chosen path
        // instead.
        alertDialogFragment.setOnCancelListener(this::onDialogDismissed);
        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    private void onDownloadChosen(DialogInterface dialog, int which) {
        loadDocument();
    }

    private void onPreviewChosen(DialogInterface dialog, int which) {
        openComponentIntent();
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);

        // A non-OK result for request 733 closes the launcher at once.
        if (requestCode == 733 && resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }

        if (requestCode == 733 && resultCode == Activity.RESULT_OK) {
            Uri uri = null;

            if (data != null) {
                uri = data.getData();
            }

            // Writing needs both a returned URI and fetched bytes; without them nothing happens
            // and the activity stays open.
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

                    // Finishes only if DeviceUtil.saveFile reported success. A
                    // FileNotFoundException skips this and leaves the activity open after its
                    // toast.
                    if (finishAfterDownload) {
                        finish();
                    }
                }
                catch (FileNotFoundException e) {
                    ToastUtil.makeText(this, R.string.wp_file_download_error,
                                     Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void openComponentIntent() {
        // Open the document in a generic component activity.
        PatientContext patientContext = WPUser.getSelectedPatientContext();
        // The deep link carries dcsId and, only when it is non-empty, the org; for example, dcsId
        // "a+b" with an empty orgId gives a map holding just dcsId.
        HashMap<String, String> extendedContent = new HashMap<>();
        extendedContent.put("dcsId", dcsId);
        if (!StringUtils.isNullOrEmpty(orgId)) {
            extendedContent.put("org", orgId);
        }
        String link = DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, extendedContent);
        // The same link goes both into the component intent and into the KEY_GENERIC_LINK fragment
        // argument.
        Intent intent = BaseFeatureType.GENERIC_MO_JUMP.getComponentIntent(context, patientContext, link);
        ComponentActivity.putFragmentArgument(intent, "KEY_GENERIC_LINK", link);

        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }

        startActivity(intent);
        // Logged with dcsId, since no attachment is fetched on the preview path.
        AuditLogger.logDocumentViewed(dcsId);

        // Don't leave this old Activity in the stack/history.
        finish();
    }

    private void loadDocument(){
        // Keeps the panel visible while the fetch runs, since the choice dialog has not hidden it.
        loadingView.setVisibility(View.VISIBLE);
        AttachmentUploader.fetchDocument(dcsId, orgId, useSourceEncryption, new AttachmentUploader.DocumentCallback() {
            @Override
            public void onSuccess(final Attachment att) {
                attachment = att;
                //If a DCS Ext was passed in, make sure it's set on the Attachment
                if (TextUtil.isNullOrEmpty(att.getExtension()) && !TextUtil.isNullOrEmpty(dcsExt)) {
                    att.setExtension(dcsExt);
                }

                // prepare runs before the file name, extension and data are read for saving.
                att.prepare(getApplicationContext());

                //Hide the loading view
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }

                //Download / open the attachment
                DeviceUtil.saveFile((MyChartActivity) context, null, att.getFileName(), att.getExtension(), att.getData(),
                        new DeviceUtil.FileSaveCallback() {
                            @Override
                            public void onSuccess() {
                                // Logs the download with the attachment id before setting the flag
                                // that lets the result handler finish.
                                AuditLogger.logDocumentDownloaded(att.getId());
                                // Finish once the chosen file has been written
                                finishAfterDownload = true;
                            }

                            @Override
                            public void onFailure() {
                                // A save failure only shows a toast, and the activity stays open.
                                ToastUtil.makeText(context, R.string.wp_file_download_error, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onDismiss() {
                                // Declining the save closes the launcher; once the picker is open it waits for its result.
                                if (!finishAfterDownload) {
                                    finish();
                                }
                            }
                        });
            }

            @Override
            public void onFailure(WebServiceFailedException ex) {
                // The error dialog appears only while the panel is visible, and the panel is
                // hidden right after. Both OK and a dismissal finish the activity.
                if (loadingView.getVisibility() == View.VISIBLE) {
                    //Show a dialog that the download failed and hide the loading view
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
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }
}
