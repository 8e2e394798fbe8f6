/*
 * Composes and sends a patient message in one of three modes that doLoad picks from the intent's
 * "fromActivity" extra: a reply (1), a question that starts with text passed in (2), or a new
 * medical advice request (any other value). Recipients, subjects and attachment settings come from
 * the intent or from a server call, whose callback sets isDataLoaded and calls displayData to fill
 * the form. Every edit re-runs canSend to enable the send button, and doSend posts a plain
 * SendMessage request or, when attachments exist, streams the XML and base64 file data through
 * writeToOuputStream. Across recreation, selections and typed text go into the instance Bundle
 * while lists, attachments, settings and focus ride in a retained StorageContainer. Attachments
 * show as a row of thumbnail views, one per attachment plus an "add" tile while below the allowed
 * maximum.
 */
package epic.mychart.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.custominterfaces.OnScrollChangedListener;
import epic.mychart.custominterfaces.ServiceStreamWriter;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPCategory;
import epic.mychart.customviews.NoDefaultDropdown;
import epic.mychart.customviews.WPHorizontalScrollView;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.general.WPLog;
import epic.mychart.utilities.DeviceTimer;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDeviceUtil;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUI;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ComposeActivity extends TitledMyChartActivity implements
ServiceStreamWriter
{
	protected static final int GET_RECIPIENT = 1;
	protected static final int GET_SUBJECT = 2;
	/**
	 * Separator put before the quoted original and before the signature; its length of 2 enters
	 * the length arithmetic in packInstanceState, doDisplay, setupOriginalText and canSend.
	 */
	private static final String ORIGINAL_MESSAGE_PREFIX = "\n\n";

	/**
	 * Bundle keys shared by packInstanceState and unpackInstanceState; each key is written by one
	 * and read back by the other.
	 */
	private static final String PARCEL_ORIGINALMESSAGE = "PARCEL_ORIGINALMESSAGE";
	private static final String PARCEL_SELECTEDPROVIDER = "PARCEL_SELECTEDPROVIDER";
	private static final String PARCEL_CUSTOMSUBJECT = "PARCEL_CUSTOMSUBJECT";
	private static final String PARCEL_ALLOW_ATTACHMENTS = "PARCEL_ALLOW_ATTACHMENTS";
	private static final String PARCEL_SELECTEDSUBJECT = "PARCEL_SELECTEDSUBJECT";
	private static final String PARCEL_MESSAGE = "PARCEL_MESSAGE";
	private static final String PARCEL_SUBJECT = "PARCEL_SUBJECT";
	private static final String PARCEL_ORIGINALID = "PARCEL_ORIGINALID";
	private static final String PARCEL_ISMSGREPLY = "PARCEL_ISMSGREPLY";
	private static final String PARCEL_ISRESULTQUESTION = "PARCEL_ISRESULTQUESTION";
	private static final String PARCEL_ISMEDADVICEREQUEST = "PARCEL_ISMEDADVICEREQUEST";
	private static final String PARCEL_ADDEDBLURB = "PARCEL_ADDEDBLURB";
	private static final String PARCEL_BLURBLENGTH="PARCEL_BLURBLENGTH";
	private static final String PARCEL_CURRENTATTACHMENT = "PARCEL_CURRENTATTACHMENT";

	/**
	 * Longest attachment label the label dialog's filter accepts.
	 */
	private static final int LABEL_LENGTH_MAX = 30;
	/**
	 * Characters the user may type into the body, counted on top of the quoted original or the
	 * blurb; see doDisplay.
	 */
	private static final int MESSAGE_LENGTH_MAX = 5000;
	private static final int SUBJECT_LENGTH_MAX = 100;

	/**
	 * Equals 2^21; getSampleSize uses it as the divisor when it works out how far to downsample an
	 * image.
	 */
	private static final double MAX_MEMORY_SPACE = 2097152d;

	/**
	 * Id of the message being replied to, sent as ParentMessageID; stays empty outside reply mode.
	 */
	private String				originalID			= "";
	/**
	 * Formatted quote of the message being replied to, built by replyifyBody and appended under
	 * the body by setupOriginalText.
	 */
	private String				originalMessage		= "";
	/**
	 * True when the subject is typed into subjectView rather than picked from the subjects
	 * dropdown; doDisplay sets it whenever no subject list is available.
	 */
	private boolean				isCustomSubject		= false;
	/**
	 * Set by doDisplay when exactly one recipient exists; the dropdown is then hidden and
	 * providers.get(0) is always the recipient.
	 */
	private boolean				isOneProvider		= false;
	/**
	 * Starts true and is only narrowed: by the feature flag, by the reply's own extra, and by the
	 * server settings in setAttachmentVariables.
	 */
	private boolean 			allowAttachments	= true;
	/**
	 * Texts placed in the body before the user types; canSend compares the body with their
	 * concatenation to reject an untouched message.
	 */
	private String 				addedBlurb			= "";
	private String 				addedSignature 		= "";
	private String 				addedOriginal		= "";

	// Store/Retain
	private ArrayList<MessageRecipient>	providers;
	private ArrayList<WPCategory>	subjects;

	/**
	 * Dropdown indexes restored from the Bundle and reapplied in displayData; -1 means nothing
	 * chosen.
	 */
	private int					selectedRecipient	= -1;
	private int					selectedSubject		= -1;
	/**
	 * User-typed body restored from the Bundle; displayData appends it to the field, so it is
	 * empty on a first load.
	 */
	private String				messageText			= "";
	private String				subjectText			= "";

	/**
	 * Set by unpackInstanceState; together with isNonConfigStateRestored it lets isDataReady skip
	 * reloading from the server.
	 */
	private boolean				isInstanceStateRestored	= false;
	private boolean				isNonConfigStateRestored= false;
	/**
	 * Set only by the server callbacks and the reply-without-attachments path; displayData uses it
	 * to tell a fresh load from a restore.
	 */
	private boolean				isDataLoaded			= false;
	private boolean 			isDataDisplayed			= false;
	private boolean				isMessageReply			= false;
	private boolean 			isResultQuestion		= false;
	private boolean				isMedAdviceRequest		= false;

	// Views from layout
	private NoDefaultDropdown	toButton;
	private TextView			toText;
	private NoDefaultDropdown	subjectButton;
	private EditText			subjectView;
	private EditText			messageView;
	private Button				sendButton;
	private View				loader;
	/**
	 * Length of prefix plus quoted original in reply mode, 0 otherwise; drives the body filters
	 * and the checks in canSend and packInstanceState.
	 */
	private int originalLength;
	/**
	 * Length of the appended signature including its prefix, or 0 when the user has none.
	 */
	private int signatureLength;
	/**
	 * Length of the text passed in for mode 2; raises the body's character limit so the blurb does
	 * not eat into MESSAGE_LENGTH_MAX.
	 */
	private int blurbLength;

	//Alerts
	private AlertDialog addAttachmentAlert;
	private AlertDialog modifyAttachmentAlert;
	private AlertDialog setLabelAlert;

	private LinearLayout attachmentListView;
	private WPHorizontalScrollView attachmentScrollView;
	private TextView attachmentText;

	private View attachmentGroup;
	private ImageView leftArrow;
	private ImageView rightArrow;

	//Attachments
	private List<Attachment> attachments = new ArrayList<Attachment>();

	/**
	 * Server limits for attachments; sizes are in KiB, as the 1024 factor applied for the video
	 * capture limit in buildAlerts shows.
	 */
	private AttachmentSettings attachmentSettings;

	private boolean allowPhotos = false;
	private boolean allowVideos = false;
	private boolean allowCapture = false;

	/**
	 * Index into attachments that the modify dialog, the label dialog and yesClicked act on; set
	 * when a thumbnail is tapped or a file is added.
	 */
	private int selectedAttachment;

	//Alerts
	private EditText editLabelView;
	/**
	 * Target file URI handed to the camera app; the same value is put in Session under
	 * "tempIconLocation" for onActivityResult.
	 */
	private Uri photoUri;

	//Add attachment menu
	private final int[] itemMap = {-1, -1, -1, -1};

	/**
	 * Widget to focus once data is shown, taken from the retained container; handleFocus acts on
	 * it.
	 */
	private FocusOn initialFocus = FocusOn.Nothing;

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// Reads back the fields written by packInstanceState and marks the instance state as
		// restored.
		unpackInstanceState(state);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press is audited as a cancelled request, whichever of the three modes is
		// active, before the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			WPUtil.audit(new WPLog(WPLog.WPLogType.MedicalAdviceRequest, WPLog.CommandActionType.Get, "Cancel med advice request"));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed so none outlives the window being torn down.
		if (setLabelAlert != null) {
			setLabelAlert.dismiss();
		}

		if (modifyAttachmentAlert != null) {
			modifyAttachmentAlert.dismiss();
		}

		if (addAttachmentAlert != null) {
			addAttachmentAlert.dismiss();
		}

		// External files are deleted only when the activity is really ending, not when it is only
		// being recreated with its attachments retained.
		if(isFinishing()) {
			WPDeviceUtil.deleteExternalFiles(this);
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The 100 ms delay lets the scroll view lay out at its new width before the arrow
		// visibility is measured.
		attachmentScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateScrollArrowVisibility();
			}
		}, 100);
	}

	@Override
	protected int layoutID()
	{
		return R.layout.compose;
	}

	/**
	 * Fill any necessary fields and prepare any variables before data is displayed on screen.
	 */
	@Override
	public void doLoad()
	{
		Bundle extras = getIntent().getExtras();
		// Attachments also need the "IMAGEUPLOAD" feature; this and the later checks can only turn
		// the flag off.
		allowAttachments = allowAttachments && WPUtil.isFeatureEnabled("IMAGEUPLOAD");

		//Reply
		if(extras != null && extras.getInt("fromActivity") == 1)
		{
			isMessageReply = true;

			// Get the data out of the intent
			providers = extras.getParcelableArrayList("extras_providers");
			// The reply subject is the reply prefix string followed by the original subject.
			subjectText = getString(R.string.compose_replysubject).concat(extras
																		  .getString("extras_subject"));
			originalID = extras.getString("extras_original");
			originalMessage = replyifyBody(extras);
			allowAttachments = allowAttachments && extras.getBoolean("extras_allow_attachments");

			// Settings are fetched only when attachments may be allowed; otherwise the form shows
			// at once with no server call and attachmentSettings stays null.
			if (allowAttachments) {
				getReplySettings();
			}
			else {
				isDataLoaded = true;
				displayData();
			}
		}
		//ResultQuestion
		else if(extras != null && extras.getInt("fromActivity") == 2) {

			// Mode 2 takes its recipients from the intent and only fetches subjects and attachment
			// settings; the passed body becomes the blurb at the top of the message.
			isResultQuestion = true;

			// Get the data out of the intent
			providers = extras.getParcelableArrayList("extras_providers");
			subjectText = extras.getString("extras_subject");
			addedBlurb = extras.getString("extras_body");
			blurbLength = addedBlurb.length();
			
			getSubjects();
		}
		//New Message
		else
		{
			// A new request fetches recipients, subjects and attachment settings from the server
			// before anything is shown.
			isMedAdviceRequest = true;
			getMessageRecipientsAndSubjects();
		}
	}

	@Override
	protected void packInstanceState(Bundle state)
	{
		// A -1 is stored when the views do not exist yet, matching the "nothing chosen" value.
		state.putInt(PARCEL_SELECTEDPROVIDER,
					 toButton != null ? toButton.getSelected() : -1);
		state.putBoolean(PARCEL_CUSTOMSUBJECT, isCustomSubject);
		state.putBoolean(PARCEL_ALLOW_ATTACHMENTS, allowAttachments);
		state.putInt(PARCEL_SELECTEDSUBJECT,
					 subjectButton != null ? subjectButton.getSelected()
					 : -1);
		state.putString(PARCEL_ORIGINALMESSAGE, originalMessage);
		// Only the part of the body above the quoted original is saved, so displayData can append
		// the quote again without doubling it.
		String messageSkinny = "";
		if (messageView != null)
		{
			int temp=messageView.getText().toString().length();
			messageSkinny = messageView.getText().toString();
			if(isMessageReply && originalLength > 0)
			{
				// First cut removes the quoted text but keeps the separator: for original "Hi",
				// originalLength is 4, and body "ok\n\nHi" (temp 6) becomes "ok\n\n".
				messageSkinny = messageSkinny.substring(0, temp - (originalLength - ORIGINAL_MESSAGE_PREFIX.length()));
				// If the user deleted one separator newline (body "ok\nHi", temp 5), the first cut
				// gives "ok\n", so this branch cuts at 5 - 3 = 2 and still yields "ok"; otherwise
				// the full separator is dropped at 6 - 4 = 2.
				if(!messageSkinny.endsWith(ORIGINAL_MESSAGE_PREFIX))
				{
					messageSkinny = messageSkinny.substring(0, temp - (originalLength-(ORIGINAL_MESSAGE_PREFIX.length()-1)));
				}
				else
					messageSkinny = messageSkinny.substring(0, temp-originalLength);


			}
			else
				messageSkinny = messageSkinny.substring(0, temp - originalLength);
		}
		state.putString(PARCEL_MESSAGE, messageSkinny);
		state.putString(PARCEL_SUBJECT,
						subjectView != null ? subjectView.getText()
						.toString() : "");
		state.putString(PARCEL_ORIGINALID, originalID);

		// Is this a Reply?
		state.putBoolean(PARCEL_ISMSGREPLY, isMessageReply);
		state.putBoolean(PARCEL_ISRESULTQUESTION, isResultQuestion);
		state.putBoolean(PARCEL_ISMEDADVICEREQUEST,isMedAdviceRequest);

		state.putString(PARCEL_ADDEDBLURB, addedBlurb);
		state.putInt(PARCEL_BLURBLENGTH, blurbLength);
		state.putInt(PARCEL_CURRENTATTACHMENT, selectedAttachment);
	}

	@Override
	protected void unpackInstanceState(Bundle state)
	{
		// Restore state
		selectedRecipient = state.getInt(PARCEL_SELECTEDPROVIDER, -1);
		isCustomSubject = state.getBoolean(PARCEL_CUSTOMSUBJECT, false);
		// Defaults to false when missing, unlike the field's initial true.
		allowAttachments = state.getBoolean(PARCEL_ALLOW_ATTACHMENTS, false);
		selectedSubject = state.getInt(PARCEL_SELECTEDSUBJECT, -1);
		originalMessage = state.getString(PARCEL_ORIGINALMESSAGE);
		messageText = state.getString(PARCEL_MESSAGE);
		subjectText = state.getString(PARCEL_SUBJECT);
		originalID = state.getString(PARCEL_ORIGINALID);

		// Is this a Reply?
		isMessageReply = state.getBoolean(PARCEL_ISMSGREPLY, false);
		isResultQuestion = state.getBoolean(PARCEL_ISRESULTQUESTION, false);
		isMedAdviceRequest = state.getBoolean(PARCEL_ISMEDADVICEREQUEST,false);

		addedBlurb = state.getString(PARCEL_ADDEDBLURB);
		blurbLength = state.getInt(PARCEL_BLURBLENGTH, 0);

		selectedAttachment = state.getInt(PARCEL_CURRENTATTACHMENT);

		isInstanceStateRestored = true;
	}

	@Override
	protected Object packNonConfigurationInstance()
	{
		// Objects too large or not parcelable for the Bundle are handed to the next instance as
		// they are.
		StorageContainer retainData = new StorageContainer();

		retainData.providers = providers;
		retainData.subjects = subjects;
		retainData.attachments = attachments;
		retainData.allowCapture = allowCapture;
		retainData.allowPhotos = allowPhotos;
		retainData.allowVideos = allowVideos;
		retainData.settings = attachmentSettings;

		// Checked in this order, so the first focused widget found is the one handleFocus
		// restores.
		if (subjectButton.hasFocus()) {
			retainData.focus = FocusOn.SubjectSelection;
		}
		else if (toButton.hasFocus()) {
			retainData.focus = FocusOn.ProviderSelection;
		}
		else if (subjectView.hasFocus()) {
			retainData.focus = FocusOn.SubjectBox;
		}
		else if (messageView.hasFocus()) {
			retainData.focus = FocusOn.MessageBox;
		}
		else {
			retainData.focus = FocusOn.Nothing;
		}

		return retainData;
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object obj)
	{
		StorageContainer retainData = (StorageContainer) obj;
		if (retainData != null)
		{
			providers = retainData.providers;
			subjects = retainData.subjects;
			attachments = retainData.attachments;
			initialFocus = retainData.focus;
			// Settings and capture flags come back with the attachments so onActivityResult and
			// buildAlerts can validate against them without a new server call.
			attachmentSettings = ((StorageContainer) obj).settings;
			allowCapture = ((StorageContainer) obj).allowCapture;
			allowPhotos = ((StorageContainer) obj).allowPhotos;
			allowVideos = ((StorageContainer) obj).allowVideos;
		}

		// Counts as restored only if a subject source, the recipients and the attachment settings
		// all exist; after a reply with attachments disabled attachmentSettings is null, so
		// isDataReady then depends on isDataLoaded alone.
		isNonConfigStateRestored = (isCustomSubject || (!isCustomSubject && subjects != null)) && providers != null && attachmentSettings != null;
		return isNonConfigStateRestored;
	}

	@Override
	protected void setupBasicLayout()
	{
		// Setup the loading dialog views
		LayoutInflater li = getLayoutInflater();
		// The loading view is inflated into the root layout and hidden later by doDisplay.
		loader = li.inflate(R.layout.loadingdialog,
										   (ViewGroup) findViewById(R.id.Compose_Root)).findViewById(R.id.Loading_Container);

		((TextView) findViewById(R.id.TitleBar_Title))
				.setText(CustomStrings
								 .get(CustomStrings.StringType.MedAdviceTitle,
										 getString(R.string.compose_title)));

		// Initialize the views
		initViews();

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doSend();
			}
		});
	}

	@Override
	protected void displayData()
	{
		// On a first load messageText is empty; after recreation this puts the saved typed text
		// back.
		messageView.setText(messageView.getText() + messageText);

		if (isMessageReply) {
			// addSignature returns the body length before the quote, which setupOriginalText uses
			// as the start of the grey span.
			setupOriginalText(addSignature());
			doDisplay();
			messageView.requestFocus(View.FOCUS_FORWARD);
			// The cursor goes to the top, above the signature and quote.
			messageView.setSelection(0);
			enableSendButton(canSend(false));
			WPUtil.audit(new WPLog(WPLog.WPLogType.Messaging, WPLog.CommandActionType.Put, "new reply to message"));
		}
		else if (isResultQuestion) {
			addSignature();
			doDisplay();
			// The blurb is prepended only on a fresh load; after a restore the saved body already
			// begins with it.
			if (isDataLoaded) {
				messageView.setText(addedBlurb + messageView.getText());
			}
			messageView.requestFocus(View.FOCUS_FORWARD);
			enableSendButton(canSend(false));
			WPUtil.audit(new WPLog(WPLog.WPLogType.MedicalAdviceRequest, WPLog.CommandActionType.Put, "new test result message"));
		}
		else {
			addSignature();
			doDisplay();
			WPUtil.audit(new WPLog(WPLog.WPLogType.Messaging, WPLog.CommandActionType.Get, "medAdvice-form"));
		}


		// Restore the subject if the user isn't using a custom subject
		if (!isCustomSubject) {
			// Selections are applied after doDisplay has filled the dropdowns; a one-recipient
			// form has no dropdown to select in.
			subjectButton.setSelected(selectedSubject);
		}

		// Don't reselect the recipient if only one can be chosen
		if (!isOneProvider) {
			toButton.setSelected(selectedRecipient);
		}

		// Runs last so a reopened dropdown already holds its items.
		handleFocus();

		enableSendButton(canSend(false));
		isDataDisplayed = true;
	}


	@Override
	protected boolean isDataDisplayed() {
		return isDataDisplayed;
	}

	/**
	 * Returns true when both the instance state and the retained non-configuration state have
	 * been restored, or when the data has been loaded from the server.
	 */
	@Override
	protected boolean isDataReady()
	{
		return (isInstanceStateRestored && isNonConfigStateRestored) || isDataLoaded;
	}

	@Override
	protected void yesClicked() {
		// Runs after the user confirms the delete prompt. Thumbnails are redrawn from the removed
		// index through the new size, where the last one becomes the add tile; e.g. 3 attachments,
		// max 5, delete index 1: views 1 and 2 are redrawn and view 2 shows "add".
		attachments.remove(selectedAttachment);
		for (int i = selectedAttachment; i <= attachments.size(); i++) {
			setThumbnail(i);
		}
		//An add button was already showing, so the last view is now extra
		if (attachments.size() + 1 < attachmentSettings.getMaxAllowed()) {
			attachmentListView.removeViewAt(attachments.size() + 1);
		}
		updateAttachmentViews();

	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled picker, is ignored.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					// Request codes are the ones buildAlerts passes to startActivityForResult.
					case 3://Choose picture
					case 4://Camera picture
					case 8://Camera video
					case 9://Choose video
						boolean errorFree = false;
						Attachment newAttachment = null;
						Uri dataUri;

						String path;
						Cursor cursor = null;

						if (requestCode == 4) {
							// The camera writes to the file passed as EXTRA_OUTPUT, so its URI is
							// taken from Session rather than the result intent.
							dataUri = (Uri) Session.get("tempIconLocation");
						}
						else {
							dataUri = data.getData();
						}

						if (dataUri != null && !dataUri.equals("")) {
							// Picked items are resolved through a MediaStore cursor to a file
							// path; a camera photo's URI already points at a file.
							if (requestCode == 3) {
								cursor = WPDeviceUtil.getImageCursor(dataUri, this);
								path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							}
							else if (requestCode == 9 || requestCode == 8) {
								cursor = WPDeviceUtil.getVideoCursor(dataUri, this);
								path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							}
							else {
								path = dataUri.getPath();
							}

							if (!WPString.isNullOrEmpty(path)) {
								File newFile = new File(path);
								// Size in whole KiB by integer division, e.g. 1536 bytes gives 1,
								// so it compares with the KiB limits in attachmentSettings.
								Long fileSize = newFile.length() / 1024l;

								String filename = newFile.getName();
								// Text after the last dot, upper-cased for the list check; a name
								// without a dot yields the whole name.
								String extension = filename.substring(filename.lastIndexOf(".") + 1).toUpperCase(Locale.US);

								if (requestCode == 3 || requestCode == 4) {
									//WRONG EXTENSION
									if (!attachmentSettings.getAllowedImageExtensions().contains(extension)) {
										displayOkAlert(R.string.attach_wrongimageextension, -1, false, extension,
												formatExtensionList(attachmentSettings.getAllowedImageExtensions()));
									}
									//TOO LARGE
									else if (fileSize > attachmentSettings.getMaxImageSize()) {
										displayOkAlert(R.string.attach_imagetoolarge, -1, false, fileSize, Long.valueOf(attachmentSettings.getMaxImageSize()));
									}
									else {
										newAttachment = new Attachment(dataUri, Attachment.AttachmentType.IMAGE, extension,
												filename, newFile.getPath(), WPUtil.getImageThumbnail(dataUri, cursor, this));
										errorFree = true;
									}
								}

								if (requestCode == 9 || requestCode == 8) {
									//WRONG EXTENSION
									if (!attachmentSettings.getAllowedVideoExtensions().contains(extension)) {
										displayOkAlert(R.string.attach_wrongvideoextension, -1, false, extension,
												formatExtensionList(attachmentSettings.getAllowedVideoExtensions()));
									}
									//TOO LARGE
									else if (fileSize > attachmentSettings.getMaxVideoSize()) {
										displayOkAlert(R.string.attach_videotoolarge, -1, false, fileSize, Long.valueOf(attachmentSettings.getMaxVideoSize()));
									}
									else {
										newAttachment = new Attachment(dataUri, Attachment.AttachmentType.VIDEO, extension,
												filename, newFile.getPath(), WPUtil.getVideoThumbnail(cursor, this));
										errorFree = true;
									}
								}

								if (errorFree) {
									// The new attachment takes over the view that was the add
									// tile; a new add tile is appended only while still below the
									// maximum.
									attachments.add(newAttachment);
									setThumbnail(attachments.size() - 1);
									if (attachmentSettings.getMaxAllowed() > attachments.size()) {
										addThumbnailView();
									}
									selectedAttachment = attachments.size() - 1;
									updateAttachmentViews();
									// Posted so the scroll happens after the new view is laid out.
									attachmentScrollView.post(new Runnable() {
										@Override
										public void run() {
											attachmentScrollView.fullScroll(View.FOCUS_RIGHT);
										}
									});
									// The label dialog opens straight away for the new
									// selectedAttachment.
									setLabelDialogText();
									setLabelAlert.setTitle(R.string.attach_addlabeltitle);
									setLabelAlert.show();
								}
							}
							else {
								displayOkAlert(R.string.attach_filenotfounderror);
							}
							// The cursor is closed only after the thumbnail helpers have used it.
							if (cursor != null) {
								cursor.close();
							}
						}
						break;
				}//End switch (requestCode)
			}//End case OK
		}//End switch (resultCode)
	}

	@Override
	public void writeToOuputStream(final OutputStream outStream) throws UnsupportedEncodingException, FileNotFoundException, IOException, OutOfMemoryError {
		//Build start of message from <SendMessageWithAttachments>
		outStream.write(WPXML.writeRoot("SendMessageWithAttachments",
				WPAsyncTask.Namespace.MyChart_2011_Service).getBytes("UTF-8"));

		outStream.write(buildXMLBody().getBytes("UTF-8"));

		//Include the start of the attachments tag
		outStream.write("<Attachments>".getBytes("UTF-8"));

		// 1023 is a multiple of 3, and base64 turns every 3 bytes into 4 characters, so full
		// chunks encode without padding and consecutive chunks join into one continuous encoding.
		final int bufferSize = 1023;
		byte[] buffer = new byte[bufferSize];

		for (int i = 0; i < attachments.size(); i++) {
			Attachment attachment = attachments.get(i);

			outStream.write("<Attachment><Base64Data>".getBytes("UTF-8"));

			// Only JPEG, JPG and PNG images are downsampled and re-encoded; other files are copied
			// as they are.
			if (attachment.getType() == Attachment.AttachmentType.IMAGE && (attachment.getExtension().equals("JPEG") ||
					attachment.getExtension().equals("JPG") || attachment.getExtension().equals("PNG"))) {
				Bitmap bitmap = null;
				int sampleSize = -1;


				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the dimensions, without allocating pixels.
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(attachment.getPath(), options);

					int imageWidth = options.outHeight;
					int imageHeight = options.outWidth;

					if (imageWidth > 0 && imageHeight > 0) {
						options.inJustDecodeBounds = false;

						sampleSize = getSampleSize(imageWidth, imageHeight);

						// A full decode happens only when the bounds were read and a positive
						// sample size came out; an OutOfMemoryError leaves bitmap null and falls
						// to the raw copy.
						if (sampleSize > 0) {
							options.inSampleSize = sampleSize;
							options.inScaled = true;
							bitmap = BitmapFactory.decodeFile(attachment.getPath(), options);
						}
					}
				}
				catch (OutOfMemoryError err) {
				}

				//Scaled version of the bitmap created successfully
				if (bitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					if (attachment.getExtension().equals("JPEG") || attachment.getExtension().equals("JPG")) {
						// JPEG is written at quality 100 when downsampled by more than 1,
						// otherwise at 25; PNG is lossless, so its quality argument has no effect.
						bitmap.compress(Bitmap.CompressFormat.JPEG, sampleSize > 1 ? 100 : 25, baos);
					}
					else if (attachment.getExtension().equals("PNG")) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
					}

					bitmap.recycle();
					byte[] byteArray = baos.toByteArray();
					baos.close();

					// The array is encoded in slices of bufferSize starting at j; e.g. 2500 bytes
					// give slices of 1023, 1023 and 454.
					for (int j = 0; j < byteArray.length; j += bufferSize) {
						outStream.write(WPUtil.encodeToString(byteArray, (j + bufferSize) < byteArray.length ? bufferSize : byteArray.length - j, j)
								.getBytes("UTF-8"));

						outStream.flush();
					}
				}

				//The image could not be scaled, write the raw media to the buffer as a fallback
				else {
					encodeGenericMedia(outStream, buffer, attachment);
				}
			}

			//Items other than JPEG, JPG, and PNG are written straight to the output stream
			else {
				encodeGenericMedia(outStream, buffer, attachment);
			}

			String defaultName;
			// A blank label is replaced by the numbered default, such as the second image's name.
			if (WPString.isNullOrWhiteSpace(attachment.getLabel())) {
				defaultName = getDefaultLabel(i);
			}
			else {
				defaultName = attachment.getLabel();
			}

			StringBuilder xml = new StringBuilder();
			xml.append("</Base64Data>")
					.append(WPXML.writeTag("FileType", attachment.getExtension()))
					.append(WPXML.writeTag("Label", "<![CDATA[" + makeCDataSafe(defaultName) + "]]>"))
					.append("</Attachment>");

			outStream.write(xml.toString().getBytes("UTF-8"));
		}
		outStream.write("</Attachments>".getBytes("UTF-8"));
		outStream.write("</SendMessageWithAttachments>".getBytes("UTF-8"));
	}

	//Power of two used to downsample an image of the given dimensions
	private int getSampleSize(int w, int h) {
		double maxSpace = MAX_MEMORY_SPACE;

		// For 4000x3000 pixels, 12e6 / 2097152 is about 5.72, whose root is about 2.39, doubled
		// 4.78, rounded up to 5 before the power-of-two step; a 640x480 image gives 1.
		double val = 2.0 * Math.sqrt((double) w * (double) h * maxSpace);

		return WPUtil.closestPowerOfTwo((int) Math.ceil(val / maxSpace));
	}

	private void encodeGenericMedia(OutputStream outStream, byte[] buffer, Attachment attachment) throws FileNotFoundException, IOException, UnsupportedEncodingException {
		// The file is read through the content resolver by URI, not by the path checked in
		// onActivityResult.
		InputStream in = getContentResolver().openInputStream(attachment.getUri());
		try {
			int readBytes = -1;
			int filled = 0;

			// Reads fill the rest of the buffer, so short reads build up until a full 1023-byte
			// chunk is ready; every chunk but the last is thus a multiple of 3 long.
			while ((readBytes = in.read(buffer, filled, buffer.length - filled)) != -1) {
				filled += readBytes;
				if (filled == buffer.length) {
					outStream.write(WPUtil.encodeToString(buffer, filled).getBytes("UTF-8"));
					outStream.flush();
					filled = 0;
				}
			}
			// The final partial chunk is the only one that may need base64 padding.
			if (filled > 0) {
				outStream.write(WPUtil.encodeToString(buffer, filled).getBytes("UTF-8"));
				outStream.flush();
			}
		}
		finally {
			in.close();
		}
	}

	private void handleFocus() {
		switch (initialFocus) {
			case SubjectBox: {
				subjectView.requestFocus();
				break;
			}
			case MessageBox: {
				messageView.requestFocus();
				break;
			}
			case SubjectSelection: {
				// A dropdown that had focus before recreation is reopened by simulating a click on
				// its button.
				subjectButton.onClick(this, subjectButton.getButton());
				break;
			}
			case ProviderSelection: {
				toButton.onClick(this, toButton.getButton());
				break;
			}
			default: {
				break;
			}
		}
	}

	private void setupOriginalText(int start) {
		// The quote is appended after the body and signature; start is the length before it, so
		// the grey span skips the separator, e.g. start 2 with "\n\nHi" colours characters 4 to 6.
		addedOriginal = ORIGINAL_MESSAGE_PREFIX + originalMessage;
		originalLength = addedOriginal.length();

		messageView.setText(messageView.getText() + addedOriginal);

		Spannable str = messageView.getText();
		str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.OriginalMessageText)),
				ORIGINAL_MESSAGE_PREFIX.length() + start, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private int addSignature() {
		// A non-empty signature is stored with the separator in front, and signatureLength then
		// counts both.
		String signature = Storage.getUserSettingString("Preference_Signature");
		signatureLength = signature.length();

		if (signatureLength > 0) {
			addedSignature = ORIGINAL_MESSAGE_PREFIX + signature;

			// Only added on a fresh load; after a restore the saved body already contains the
			// signature.
			if (isDataLoaded) {
				messageView.setText(messageView.getText() + addedSignature);
			}

			signatureLength = addedSignature.length();
		}

		// Returns the body length at this point, used by the reply path as the start of the quote.
		return messageView.getText().length();
	}

	private void doDisplay() {
		// In reply mode the limit is originalLength plus 5000 so the user still gets 5000 own
		// characters; the second filter receives the quote length minus 1, which covers the quoted
		// text and one separator newline.
		if (originalLength > 0) {
			int characterLimit = originalLength + MESSAGE_LENGTH_MAX;
			messageView.setFilters(new InputFilter[]{
					new ToastingLengthFilter(this, characterLimit, getString(R.string.compose_maxmessagelength, MESSAGE_LENGTH_MAX)),
					new BottomUneditableFilter(originalLength - (ORIGINAL_MESSAGE_PREFIX.length() - 1))
			});
		}
		else {
			// Outside replies the blurb's length is added to the limit; the signature is not.
			int characterLimit = blurbLength + MESSAGE_LENGTH_MAX;
			messageView.setFilters(new InputFilter[]{
					new ToastingLengthFilter(this, characterLimit, getString(R.string.compose_maxmessagelength, MESSAGE_LENGTH_MAX)),
			});
		}

		loader.setVisibility(View.GONE);
		findViewById(R.id.Compose_Parent).setVisibility(View.VISIBLE);

		addEditTextListeners(messageView);

		// Set the text views as necessary
		if (subjects != null && !subjects.isEmpty()) {
			setupDropdown(subjectButton, WPUtil.getNamesFromCategoryList(subjects));
		}
		else {
			isCustomSubject = true;
			subjectButton.getButton().setVisibility(View.GONE);
			subjectView.setFilters(new InputFilter[]{new ToastingLengthFilter(this, SUBJECT_LENGTH_MAX,
					getString(R.string.compose_maxsubjectlength, SUBJECT_LENGTH_MAX))});
			subjectView.setText(subjectText);
			subjectView.setVisibility(View.VISIBLE);
			addEditTextListeners(subjectView);
		}

		// Several recipients get a dropdown, one is shown as fixed text, and none ends the
		// activity after an alert.
		if (providers.size() > 1) {
			setupDropdown(toButton, getNamesFromProviders(providers));
		}
		else if (providers.size() == 1) {
			toButton.getButton().setVisibility(View.GONE);
			toText.setVisibility(View.VISIBLE);
			toText.setText(providers.get(0).getFormattedName(this));
			findViewById(R.id.Compose_ToLabel).setVisibility(View.VISIBLE);
			isOneProvider = true;
		}
		else {
			displayOkAlertThenFinish(R.string.compose_alert_noselectableprovider);
		}

		if (allowAttachments) {
			buildAlerts();
			attachmentListView.removeAllViews();
			// One view per retained attachment plus one more, which setThumbnail shows as the add
			// tile.
			for (int i = 0; i < attachments.size() + 1; i++) {
				addThumbnailView();
			}
			attachmentScrollView.setOnScrollChangedListener(new OnScrollChangedListener() {
				@Override
				public void onScrollChanged(int l, int t, int oldl, int oldt) {
					updateScrollArrowVisibility();
				}
			});
			updateAttachmentViews();
			attachmentGroup.setVisibility(View.VISIBLE);
		}
	}

	private void addEditTextListeners(EditText view) {
		// The send button state is re-evaluated on key events as well as text changes; text
		// changes also refresh the activity timestamp.
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				enableSendButton(canSend(false));
				return false;
			}
		});
		view.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				enableSendButton(canSend(false));
				DeviceTimer.setActivityTimestamp();
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count)
			{
			}
		});
	}

	private void setupDropdown(NoDefaultDropdown dropdown, List<String> data) {
		dropdown.getButton().setVisibility(View.VISIBLE);

		// Focus changes and item clicks re-run canSend so a new selection can enable sending.
		dropdown.getButton().setOnClickListener(new DropdownOnClickListener(this, dropdown));

		dropdown.getButton().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				enableSendButton(canSend(false));
			}
		});
		dropdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableSendButton(canSend(false));
			}
		});
		dropdown.setItems(data);
	}

	private void enableSendButton(boolean enable) {
		WPUI.enableButton(sendButton, enable);
	}

	private List<String> getNamesFromProviders(List<MessageRecipient> list) {
		List<String> output = new ArrayList<String>(list.size());
		for (MessageRecipient recip : list) {
			output.add(recip.getFormattedName(this));
		}
		return output;
	}

	/**
	 * Associate the member variables of this class with their corresponding views in the layout.
	 */
	private void initViews()
	{
		subjectView = (EditText) findViewById(R.id.Compose_SubjectNone);
		toButton = new NoDefaultDropdown((Button) findViewById((R.id.Compose_ToButton)), R.string.compose_tospinnerprompt);
		toText = (TextView) findViewById(R.id.Compose_ToText);
		subjectButton = new NoDefaultDropdown((Button) findViewById(R.id.Compose_SubjectButton), R.string.compose_subjectspinnerprompt);
		messageView = (EditText) findViewById(R.id.Compose_Message);
		attachmentListView =  (LinearLayout) findViewById(R.id.Compose_AttachmentList);
		attachmentGroup = findViewById(R.id.Compose_AttachmentGroup);
		attachmentText  = (TextView) findViewById(R.id.Compose_AttachmentScrollLabel);
		attachmentScrollView = (WPHorizontalScrollView) findViewById(R.id.Compose_AttachmentScrollView);
		leftArrow = (ImageView) findViewById(R.id.Compose_AttachmentLeftArrow);
		rightArrow = (ImageView) findViewById(R.id.Compose_AttachmentRightArrow);

		sendButton = (Button) findViewById(R.id.Compose_SendButton);

		final TextView regarding = (TextView) findViewById(R.id.Compose_RegardingText);
		// Shows the patient the message is about, from the session.
		regarding.setText((String)Session.get("sPatientName"));

		final TextView header = (TextView) findViewById(R.id.Compose_MedicalAdviceHeader);
		header.setText(CustomStrings.get(CustomStrings.StringType.MedicalAdviceHeader,
				getString(R.string.compose_medicaladviceheader)));
	}

	/**
	 * Formats a body of text as the original message / reply view
	 * @param extras A Bundle containing parameters used for the formatting
	 * @return The formatted text
	 */
	private String replyifyBody(Bundle extras)
	{
		// Fills the quote template with date sent, first recipient, the "to" name, subject and
		// body; providers must already be set, as doLoad does just before.
		return getString(R.string.compose_origmsgtemplate,
						 extras.getString("extras_datesent"),
						 providers.get(0).toString(), extras.getString("extras_to"), extras.getString("extras_subject"),
						 extras.getString("extras_body"));
	}

	/**
	 * Formats the data from the UI into a connection request
	 * @return The formatted connection request
	 */
	private String buildXMLBody()
	{
		String messageType;

		//MessageType is 11 for a med advice request
		//and -1 for a reply
		if (isMessageReply)
		{
			messageType = "-1";
		}
		else
		{
			messageType = "11";
		}

		String messageBodyText = messageView.getText().toString();

		// When the sender is a proxy, by user index above 0 or not the patient, a "sent by" line
		// naming both people is put at the top of the body.
		if((Integer)Session.get("iLocalUserIndex") > 0 || !(Boolean)Session.get("Keep_isPatient"))
			messageBodyText = getString(R.string.compose_messagesentbyproxy, ((AuthenticateResponse) Session.get("keep_user")).getName(), Session.get("sPatientName")) + "\n\n" + messageBodyText;

		String subjectString;
		String subjectID;
		if (isCustomSubject)
		{
			subjectString = subjectView.getText().toString();
			subjectID = "";
		}
		else
		{
			// The chosen subject's name and id come from the same dropdown index.
			subjectString = subjects.get(
					subjectButton.getSelected()).getName();
			subjectID = subjects.get(subjectButton.getSelected())
					.getID();
		}

		// Construct the request
		StringBuilder xml = new StringBuilder();
		// With one recipient the dropdown is never used, so provider 0's id is sent.
		xml.append(WPXML.writeTag("To", (isOneProvider ? providers.get(0).getId()
								: providers.get(toButton.getSelected()).getId())))
				.append(WPXML.writeTag("ReplyTo", ""))
				.append(WPXML.writeTag("Subject", "<![CDATA[" + makeCDataSafe(subjectString) + "]]>"))
				.append(WPXML.writeTag("Body", "<![CDATA[" + makeCDataSafe(messageBodyText) + "]]>"))
				.append(WPXML.writeTag("MessageType", messageType))
				.append(WPXML.writeTag("ParentMessageID", originalID))
				.append(WPXML.writeTag("Confidential", ""))
				.append(WPXML.writeTag("Viewers", ""))
				.append(WPXML.writeTag("SubjectID", subjectID));

		return xml.toString();
	}

	/**
	 * Splits every "]]>" across two CDATA sections so the text cannot end the one it is wrapped in
	 * early, and reads back unchanged.
	 */
	private String makeCDataSafe(String val) {
		return val.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Determines if the current message is ready to be sent.
	 * If the reply window is showing, this checks to see if there have been any changes in the
	 * message body text.
	 * If this the medical advice request window is showing, this checks to see if all the fields
	 * are filled.
	 * @param shouldDisplayErrors true if you want to display any errors
	 * @return true if the message is ready to be sent
	 */
	private boolean canSend(boolean shouldDisplayErrors)
	{
		boolean retVal = false;
		int newMessageLength = messageView.getText().length();

		//Needs a recipient
		if ((!isOneProvider && toButton.getSelected() < 0))
		{
			if(shouldDisplayErrors)
				displayOkAlert(R.string.compose_alert_recipient);
		}
		//Needs a predefined subject
		else if ((!isCustomSubject && subjectButton.getSelected() < 0))
		{
			if(shouldDisplayErrors)
				displayOkAlert(R.string.compose_alert_choosesubject);
		}
		//Needs a non-empty custom subject
		else if ((isCustomSubject && subjectView.getText().length() == 0))
		{
			if(shouldDisplayErrors)
				displayOkAlert(R.string.compose_alert_entersubject);
		}
		else if (isCustomSubject && isAllWhiteSpace(subjectView.getText().toString())) {
			if (shouldDisplayErrors) {
				displayOkAlert(R.string.compose_alert_subjectwhitespace);
			}
		}
		//Needs a message body
		else if (!isMessageReply & (newMessageLength == originalLength))
		{
			if(shouldDisplayErrors)
				displayOkAlert(R.string.compose_alert_nomessage);
		}
		else if (isAllWhiteSpace(messageView.getText().toString())) {
			if (shouldDisplayErrors) {
				displayOkAlert(R.string.compose_alert_messagewhitespace);
			}

		}
		// Reply window is showing, message body text is less than what it was initially
		else if (isMessageReply && newMessageLength < originalLength) {
			if(shouldDisplayErrors)
				displayOkAlert(R.string.compose_alert_nomessage);
		}
		// Reply window is showing, body text is 100% whitespace
		else if (isMessageReply && isAllWhiteSpace(messageView.getText().toString().substring(0, newMessageLength - originalLength + 1))) {
			if(shouldDisplayErrors)
				displayOkAlert(R.string.compose_alert_messagewhitespace);
		}
		//Needs a new message body - not just the default signature and blurb text
		else if (newMessageLength == (blurbLength+signatureLength+originalLength) && messageView.getText().toString().equals(addedBlurb+addedSignature+addedOriginal)) {
			if(shouldDisplayErrors) {
				displayOkAlert(R.string.compose_alert_nomessage);
			}
		}
		//Can send
		else
			retVal = true;


		return retVal;
	}

	private boolean isAllWhiteSpace(String str) {
		// Requires one or more whitespace characters and nothing else; returns false for an empty
		// string.
		return str.matches("^\\s+$");
	}

	/**
	 * Sends the message if it is valid
	 */
	private void doSend()
	{
		// With true, the first failing check shows its alert.
		if (canSend(true))
		{
			WPAsyncTask<String> task = new WPAsyncTask<String>(this,
					getString(R.string.compose_sending), new WPAsyncListener<String>()
			{
				public void onTaskCompleted(String data)
				{
					// The reply text is searched for "Success"; anything else is reported as a
					// sending error.
					if (data.contains("Success"))
					{
						Toast
								.makeText(
										ComposeActivity.this,
										R.string.compose_alert_messagesent,
										Toast.LENGTH_LONG)
								.show();
						finish();
					}
					else
					{
						WPUtil.audit(new WPLog(WPLog.WPLogType.MedicalAdviceRequest, WPLog.CommandActionType.Put, "failed sending a message"));
						displayOkAlert(R.string.compose_sendingerror);
					}
				}
				public void onTaskFailed(WPCallInformation info)
				{
					WPUtil.audit(new WPLog(WPLog.WPLogType.MedicalAdviceRequest, WPLog.CommandActionType.Put, "failed sending a message"));
					handleFailedTask(info, false);
				}
			});

			// With attachments the body is streamed to the newer service through
			// writeToOuputStream; otherwise the whole request is built as one string for the older
			// service.
			if (attachments.size() > 0) {
				task.setNamespace(WPAsyncTask.Namespace.MyChart_2011_Service);
				task.postDataStream("sendMessageWithAttachments", this, true);
			}
			else {
				StringBuilder request = new StringBuilder();
				request.append(WPXML.writeRoot("SendMessage",
						WPAsyncTask.Namespace.MyChart_2010_Service))
						.append(buildXMLBody())
						.append("</SendMessage>");

				task.post("SendMessage", request.toString(), true);
			}
		}
	}

	/**
	 * Loads the recipients, subjects and attachment settings
	 */
	private void getMessageRecipientsAndSubjects()
	{
		WPAsyncTask<MedicalAdviceSettings> task = new WPAsyncTask<MedicalAdviceSettings>(this, new WPAsyncListener<MedicalAdviceSettings>()
		{
			public void onTaskCompleted(MedicalAdviceSettings data)
			{
				// Recipients are the provider list followed by the pool list, so dropdown indexes
				// span both.
				setAttachmentVariables(data.getAttachmentSettings());
				providers = data.getProviderList();
				providers.addAll(data.getPoolList());
				subjects = data.getSubjectList();
				isDataLoaded = true;
				displayData();
			}
			public void onTaskFailed(WPCallInformation info)
			{
				handleFailedTask(info, true);
			}
		});

		// No progress dialog; the inline loader view stays visible until doDisplay hides it.
		task.setShowDialog(false);
		task.getObject("medicalAdviceRecipients", null, MedicalAdviceSettings.class, "MedicalAdviceSettings", true);
	}

	/**
	 * Loads the subjects and attachment settings
	 */
	private void getSubjects()
	{
		WPAsyncTask<MedicalAdviceSettings> task = new WPAsyncTask<MedicalAdviceSettings>(this, new WPAsyncListener<MedicalAdviceSettings>()
		{
			public void onTaskCompleted(MedicalAdviceSettings data)
			{
				setAttachmentVariables(data.getAttachmentSettings());
				// Keeps the recipients that came with the intent; only subjects and attachment
				// settings are taken from the response.
				subjects = data.getSubjectList();
				isDataLoaded = true;
				displayData();
			}
			public void onTaskFailed(WPCallInformation info)
			{
				handleFailedTask(info, true);
			}
		});

		task.setShowDialog(false);
		task.getObject("medicalAdviceRecipients", null, MedicalAdviceSettings.class, "MedicalAdviceSettings", true);
	}

	/**
	 * Fetches only the attachment settings for a reply, with a progress dialog shown.
	 */
	private void getReplySettings() {
		WPAsyncTask<AttachmentSettings> task = new WPAsyncTask<AttachmentSettings>(this, new WPAsyncListener<AttachmentSettings>() {
			@Override
			public void onTaskCompleted(AttachmentSettings data) {
				setAttachmentVariables(data);
				isDataLoaded = true;
				displayData();
			}

			@Override
			public void onTaskFailed(WPCallInformation info) {
				handleFailedTask(info, true);
			}
		});

		task.setShowDialog(true);
		task.setNamespace(WPAsyncTask.Namespace.MyChart_2011_Service);
		task.getObject("message/replySettings", null, AttachmentSettings.class, "AttachmentSettings", true);
	}

	private void setAttachmentVariables(AttachmentSettings data) {
		// Photos or videos are allowed when the server lists extensions for them; capture also
		// needs a camera and an SD card.
		if (data != null) {
			attachmentSettings = data;

			allowPhotos = attachmentSettings.getAllowedImageExtensions().size() > 0;
			allowVideos= attachmentSettings.getAllowedVideoExtensions().size() > 0;
			allowCapture = WPDeviceUtil.hasCamera(getApplicationContext()) && WPDeviceUtil.hasSDCard();

			// Stays on only if already on, the server allows at least one attachment, and at least
			// one media type is allowed.
			allowAttachments = allowAttachments && attachmentSettings.getMaxAllowed() > 0 && (allowPhotos || allowVideos);
		}
		else {
			// Missing settings turn attachments off.
			allowAttachments = false;
		}
	}

	private void updateAttachmentViews() {
		// The hint is hidden once the maximum is reached.
		if (attachments.size() < attachmentSettings.getMaxAllowed()) {
			attachmentText.setVisibility(View.VISIBLE);
		}
		else {
			attachmentText.setVisibility(View.GONE);
		}
		// The end hint gets the number of attachments still allowed, e.g. max 5 with 2 attached
		// gives 3.
		String endHint = String.format(getString(R.string.attach_hintend), attachmentSettings.getMaxAllowed() - attachments.size());

		if (attachments.size() == 0) {
			String startHint = getString(R.string.attach_hintstart);

			attachmentText.setText(String.format("%1$s %2$s", startHint, endHint), TextView.BufferType.SPANNABLE);

			// With no attachments the start hint is prefixed and coloured as base text.
			Spannable str = (Spannable) attachmentText.getText();
			str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.BaseText)),
					0, startHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			attachmentText.setText(str);
		}
		else {
			attachmentText.setText(endHint);
		}

		// Posted so the arrows are measured after the text change is laid out.
		attachmentScrollView.post(new Runnable() {
			@Override
			public void run() {
				updateScrollArrowVisibility();
			}
		});
	}

	private void updateScrollArrowVisibility() {
		View rightEdge = attachmentScrollView.getChildAt(attachmentScrollView.getChildCount() - 1);

		// The right arrow hides once the content's right edge fits within the visible width at the
		// current scroll offset.
		if (rightEdge.getRight() <= attachmentScrollView.getWidth() + attachmentScrollView.getScrollX()) {
			rightArrow.setVisibility(View.INVISIBLE);
		}
		else {
			rightArrow.setVisibility(View.VISIBLE);
		}

		View leftEdge = attachmentScrollView.getChildAt(0);

		// The left arrow hides when scrolled fully to the start.
		if (leftEdge.getLeft() == attachmentScrollView.getScrollX()) {
			leftArrow.setVisibility(View.INVISIBLE);
		}
		else {
			leftArrow.setVisibility(View.VISIBLE);
		}
	}

	private void buildAlerts() {
		// i counts menu rows; each allowed action adds a row and records its action code, e.g.
		// with no camera but both types the menu is [choose photo, choose video] and itemMap
		// starts {1, 3}.
		int i = 0;
		List<String> addMenuItems = new ArrayList<String>();

		if (allowCapture && allowPhotos) {
			addMenuItems.add(getString(R.string.attach_addmenuphoto));
			itemMap[i++] = 0;
		}
		if (allowPhotos) {
			addMenuItems.add(getString(R.string.attach_addmenuchoosephoto));
			itemMap[i++] = 1;
		}
		if (allowCapture && allowVideos) {
			addMenuItems.add(getString(R.string.attach_addmenuvideo));
			itemMap[i++] = 2;
		}
		if (allowVideos) {
			addMenuItems.add(getString(R.string.attach_addmenuchoosevideo));
			itemMap[i] = 3;
		}

		CharSequence[] addOptions = addMenuItems.toArray(new CharSequence[addMenuItems.size()]);

		AlertDialog.Builder addAlert = new AlertDialog.Builder(this);

		addAlert.setTitle(getString(R.string.attach_addmenutitle));

		addAlert.setItems(addOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int item) {
				// The tapped row is turned back into its action code; codes 0 to 3 start camera
				// photo, photo pick, camera video and video pick with request codes 4, 3, 8 and 9.
				switch (itemMap[item]) {
					case 0: {
						Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						photoUri = Uri.fromFile(WPDeviceUtil.getImageStoreFile(ComposeActivity.this));
						Session.add("tempIconLocation", photoUri);
						photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						photoCaptureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivityForResult(photoCaptureIntent, 4);
						break;
					}
					case 1: {
						Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK);
						selectPhotoIntent.setType("image/*");
						selectPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivityForResult(selectPhotoIntent, 3);
						break;
					}
					case 2: {
						Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						// The KiB limit is turned into bytes for the capture app; quality 0 asks
						// for low quality.
						captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, attachmentSettings.getMaxVideoSize() * 1024l);
						captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						captureVideoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivityForResult(captureVideoIntent, 8);
						break;
					}
					case 3: {
						Intent selectVideoIntent = new Intent(Intent.ACTION_PICK);
						selectVideoIntent.setType("video/*");
						selectVideoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivityForResult(selectVideoIntent, 9);
					}
				}
			}
		});

		addAttachmentAlert = addAlert.create();

		CharSequence[] modifyOptions = {getString(R.string.attach_preview), getString(R.string.attach_changelabel),
				getString(R.string.attach_delete)};

		AlertDialog.Builder modifyAlert = new AlertDialog.Builder(this);
		// A placeholder; each thumbnail tap sets the real title before showing the dialog.
		modifyAlert.setTitle("temp");

		modifyAlert.setItems(modifyOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Acts on the attachment chosen by the last thumbnail tap.
				Attachment attachment = attachments.get(selectedAttachment);
				switch (item) {
					case 0: {
						Intent intent = new Intent(ComposeActivity.this, AttachmentPreviewActivity.class);
						intent.setData(attachment.getUri());
						intent.putExtra(AttachmentPreviewActivity.TYPE, attachment.getType().toString());
						startActivity(intent);
						break;
					}
					case 1: {
						setLabelDialogText();
						setLabelAlert.setTitle(R.string.attach_changelabeltitle);
						setLabelAlert.show();
						break;
					}
					case 2: {
						// The delete itself happens in yesClicked once the user confirms.
						displayYesNoAlert(R.string.attach_confirmdelete);
						break;
					}
				}
			}
		});

		modifyAttachmentAlert = modifyAlert.create();

		AlertDialog.Builder nameAlert = new AlertDialog.Builder(this);

		editLabelView = new EditText(this);
		editLabelView.setFilters(new InputFilter[]{
				new ToastingLengthFilter(this, LABEL_LENGTH_MAX, getString(R.string.attach_maxlabellength, LABEL_LENGTH_MAX))
		});

		nameAlert.setView(editLabelView);

		nameAlert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Attachment attachment = attachments.get(selectedAttachment);
				String newLabel = editLabelView.getText().toString();
				// An empty entry is stored as is; the send falls back to the default label for
				// blank labels.
				attachment.setLabel(newLabel);
				dialog.dismiss();
			}
		});

		nameAlert.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		setLabelAlert = nameAlert.create();
	}

	//Formats a list of extension Strings, joined by the custom primary list separator (", " by default)
	private String formatExtensionList(List<String> extensions) {
		StringBuilder string = new StringBuilder();

		int size = extensions.size();

		for (int i = 0; i < size; i++) {
			string.append(extensions.get(i));
			if (i != size - 1) {
				string.append(CustomStrings.get(CustomStrings.StringType.ListSeparatorPrimary, ", "));
			}
		}
		return string.toString();
	}

	private void setThumbnail(int pos) {
		// Index pos is a view in the row; positions past the last attachment show the add tile.
		ImageView imageView = (ImageView) attachmentListView.getChildAt(pos);

		if (pos < attachments.size()) {
			Attachment attachment = attachments.get(pos);
			Bitmap thumbnail = attachment.getThumbnail();
			if (thumbnail != null) {
				imageView.setImageBitmap(thumbnail);
			}
			else {

				if (attachment.getType() == Attachment.AttachmentType.VIDEO) {
					imageView.setImageResource(R.drawable.no_thumbnail_video);
				}
				else {
					imageView.setImageResource(R.drawable.no_thumbnail_image);
				}
			}
		}
		else {
			imageView.setImageResource(R.drawable.add_attachment_selector);
		}
	}

	private void setLabelDialogText() {
		String label = attachments.get(selectedAttachment).getLabel();

		if (WPString.isNullOrWhiteSpace(label)) {
			editLabelView.setText("");
		}
		else {
			editLabelView.setText(label);
		}

		// The default name appears as the hint, so an empty label visibly falls back to it.
		editLabelView.setHint(getDefaultLabel(selectedAttachment));
	}

	private String getDefaultLabel(int pos) {
		Attachment.AttachmentType type = attachments.get(pos).getType();

		String dummyText;

		if (attachments.get(pos).getType() == Attachment.AttachmentType.IMAGE) {
			dummyText = getString(R.string.attach_image);
		}
		else {
			dummyText = getString(R.string.attach_video);
		}
		// Numbering is 1-based per type, counting earlier attachments of the same type; e.g.
		// [image, video, image] at position 2 gives image number 2.
		int count = 1;
		for (int a = 0; a < pos; a++) {
			if (attachments.get(a).getType() == type) {
				count++;
			}
		}
		return String.format(dummyText, count);
	}


	private void addThumbnailView() {
		// The tag is the view's index at creation; yesClicked only ever removes the last view, so
		// tags keep matching positions.
		final int position = attachmentListView.getChildCount();
		final ImageView thumbnail = new ImageView(this);
		thumbnail.setTag(position);

		float density = getResources().getDisplayMetrics().density;

		// 50 dp square with 4 dp side margins, converted with the display density.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
		params.setMargins((int) (4 * density), 0, (int) (4 * density), 0);

		thumbnail.setLayoutParams(params);

		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tag within the attachment list opens the modify dialog for that item; the add
				// tile opens the add menu.
				if ((Integer) thumbnail.getTag() < attachments.size()) {
					selectedAttachment = (Integer) thumbnail.getTag();
					String label = attachments.get(selectedAttachment).getLabel();

					if (WPString.isNullOrWhiteSpace(label)) {
						label = getDefaultLabel(selectedAttachment);
					}

					modifyAttachmentAlert.setTitle(label);
					modifyAttachmentAlert.show();
				}

				else {
					addAttachmentAlert.show();
				}
			}
		});
		attachmentListView.addView(thumbnail);
		setThumbnail(position);
	}

	/**
	 * Carries lists, attachments, settings and focus across recreation; filled by
	 * packNonConfigurationInstance and read by unpackNonConfigurationInstance.
	 */
	private class StorageContainer {
		private ArrayList<MessageRecipient>	providers;
		private ArrayList<WPCategory>	subjects;

		private List<Attachment> attachments;
		private AttachmentSettings settings;

		private boolean allowCapture;
		private boolean allowPhotos;
		private boolean allowVideos;

		private FocusOn focus;
	}

	/**
	 * Which widget had focus when the activity was recreated; handleFocus uses it to focus a text
	 * field or reopen a dropdown.
	 */
	private enum FocusOn {
		ProviderSelection,
		SubjectSelection,
		SubjectBox,
		MessageBox,
		Nothing
	}
}
