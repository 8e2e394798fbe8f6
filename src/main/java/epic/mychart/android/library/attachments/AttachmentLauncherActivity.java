/*
 * Opens a document attachment described by query parameters in the launching intent. onCreate
 * reads the dcsId, dcsExt and org parameters, shows a loading view and asks AttachmentUploader to
 * fetch the document. On success the attachment is prepared and handed to
 * AttachmentActions.openWithPreview; on failure an alert closes the activity. The preview callback
 * can set shouldFinish, which makes the activity close on its next activity result. A successful
 * result for request 733 with a Uri also writes the attachment's bytes to that Uri and posts a
 * notification that opens the downloads view.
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
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.messages.AttachmentActions;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class AttachmentLauncherActivity extends TitledMyChartActivity
{
    /**
     * Stays empty when no dcsId parameter arrives, and onCreate then finishes at once.
     */
    private String documentId = "";
    private String documentExtension = "";
    private String organization = "";
    /**
     * Set to true by the preview callback. onPostLoginActivityResult then closes the activity on
     * the next result instead of leaving it open.
     */
    private boolean shouldFinish;
    /**
     * Holds this activity for the anonymous callbacks that show the alert and the preview. It is
     * assigned only when an intent is present.
     */
    private Context context;
    private View loadingContainer;
    /**
     * Null until the fetch succeeds, so a save result that arrives earlier writes nothing.
     */
    private Attachment attachment;

    @Override
    public void finish()
    {
        super.finish();

        // Guards against finish running before onCreate has looked up the view.
        if (loadingContainer != null)
        {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onPostLoginActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 733 writes data. Any other result, including a
        // cancelled 733, just closes the activity if shouldFinish was set.
        if (requestCode == 733 && resultCode == Activity.RESULT_OK)
        {
            Uri uri = (data != null) ? data.getData() : null;
            if (uri != null && attachment != null && attachment.getData() != null)
            {
                try
                {
                    // The Uri is opened in write mode, and the whole byte array from the
                    // attachment is written to it.
                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                    FileUtil.writeBytesToDescriptor(parcelFileDescriptor, attachment.getData());
                    ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();

                    int notificationId = 50001;
                    NotificationUtil.showNotification(this, notificationId, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_UPDATE_CURRENT, getString(R.string.app_name), getString(R.string.wp_file_download_success_message));

                    // Closes after a successful save only when the preview deferred finishing. On
                    // FileNotFoundException an error toast is shown and the activity stays open.
                    if (shouldFinish)
                        finish();
                }
                catch (FileNotFoundException e)
                {
                    ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (shouldFinish)
        {
            finish();
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_general_fragment_container;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadingContainer = findViewById(R.id.Loading_Container);
        ((TextView) findViewById(R.id.wp_loading_message)).setText(R.string.wp_document_loading_title);

        if (getIntent() != null)
        {
            context = this;
            // Get the query parameters from the intent
            List<Parameter> paramsList = getIntent().getParcelableArrayListExtra("queryparameters");
            // Without a parameter list there is nothing to fetch, so the activity closes
            // immediately.
            if (paramsList == null)
            {
                finish();
                return;
            }

            // parse the params and set the member variables
            for (final Parameter parameter : paramsList)
            {
                // Names are matched case-insensitively. If a name repeats, the last value wins.
                if ("dcsId".equalsIgnoreCase(parameter.getName()))
                {
                    documentId = parameter.getValue();
                    // Every space becomes a plus sign, so "ab cd" is sent as "ab+cd".
                    documentId = documentId.replaceAll(" ", "+");
                }
                else if ("dcsExt".equalsIgnoreCase(parameter.getName()))
                {
                    documentExtension = parameter.getValue();
                }
                else if ("org".equalsIgnoreCase(parameter.getName()))
                {
                    organization = parameter.getValue();
                }
            }

            // Only the document id is required. The extension and organization may stay empty.
            if (StringUtils.isNullOrEmpty(documentId))
            {
                finish();
                return;
            }

            // The visible loading container works as a flag. Both callbacks act only while it is
            // visible, and finish hides it, so a response arriving after the activity closed is
            // ignored.
            loadingContainer.setVisibility(View.VISIBLE);
            AttachmentUploader.fetchDocument(documentId, organization, false, new AttachmentUploader.DocumentCallback()
            {
                @Override
                public void onFailure(WebServiceFailedException ex)
                {
                    if (loadingContainer.getVisibility() == View.VISIBLE)
                    {
                        // Both a click and a dismissal close the activity, so it cannot stay open
                        // behind the alert.
                        DialogUtil.showAlert(context, null, getString(R.string.wp_document_center_load_Failed, WebServer.getCurrent().getMyChartBrandName()),
                                getString(R.string.wp_generic_ok), new AlertDialogHelper.AlertDialogListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        finish();
                                    }

                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        finish();
                                    }
                                });
                        // Hiding the container marks this response as handled.
                        loadingContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(Attachment newAttachment)
                {
                    attachment = newAttachment;

                    // if the extension is empty, set it to the value we got from the query params.
                    if (TextUtil.isNullOrEmpty(attachment.getExtension()) && !TextUtil.isNullOrEmpty(documentExtension))
                        attachment.setExtension(documentExtension);

                    // Runs after the extension fallback. An attachment with no extension from the
                    // server is therefore prepared with the one from the query parameters.
                    attachment.prepare(getApplicationContext());

                    if (loadingContainer.getVisibility() == View.VISIBLE)
                    {
                        // If the handler asks to finish later, the activity closes on its next
                        // activity result (the viewer's). Otherwise it closes now.
                        AttachmentActions.openWithPreview(attachment, context, shouldFinish ->
                        {
                            if (shouldFinish)
                                AttachmentLauncherActivity.this.shouldFinish = true;
                            else
                                finish();
                        });
                        // Hidden after the preview is requested, which also makes any later
                        // callback do nothing.
                        loadingContainer.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The document is loaded in onCreate instead, so the base class's content hooks below are
     * empty or return null or false.
     */
    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    @Override
    protected void onContentReady()
    {

    }

    @Override
    protected void onSaveState(Bundle savedState)
    {

    }

    @Override
    protected boolean handleSession(Object item)
    {
        return false;
    }

    @Override
    protected void onContentFailed()
    {

    }

    @Override
    protected void loadContent()
    {

    }

    /**
     * Returning false tells the base class that no data was loaded through its own content path.
     */
    @Override
    protected boolean isDataAvailable()
    {
        return false;
    }
}
