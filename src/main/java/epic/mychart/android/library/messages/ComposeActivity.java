/*
 * Lets the user write and send a patient message: a new medical advice request, a test-result
 * question, a customer service request, or a reply that quotes an earlier message. Static builders
 * pack launch extras into an Intent. onContentFailed reads those extras and starts one load
 * (recipients, topics or reply settings), and that load's callback sets dataLoaded and calls
 * onContentReady to configure the form. Chosen files pass from onUserChoseType through
 * onPostLoginActivityResult, validation and off-thread loading into attachments, which a thumbnail
 * strip mirrors plus an add slot. sendMessage validates the form, then either posts XML built in
 * memory or streams it through writeData; onSaveState and setUpContent carry the form across
 * recreation.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.IWPProvider;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.custominterfaces.FileDownloadListener;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.CropSource;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.StoredFile;
import epic.mychart.android.library.customviews.CustomHorizontalScrollView;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.SelectionSpinner;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.AttachmentDialogFragment;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientRefusalUtil;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.FileSignatureChecker;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.Parameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ComposeActivity extends TitledMyChartActivity implements DataStreamSource, ViewersDialogFragment.ViewersSelectionListener, FileUtil.FileChooserTypeSelectionListener, IRemoteOrganizationSupport {
    /**
     * Records which control had focus or an open picker when state was saved, so that
     * focusInitialField can reopen it after onContentReady. Nothing leaves focus alone.
     */
    private enum FocusOn {
        ProviderSelection, SubjectSelection, RegardingBox, SubjectBox, ViewerBox, MessageBox, Nothing
    }

    /**
     * Attachments chosen so far, in display order. Index i matches child i of
     * attachmentListLayout, and writeData sends them in this same order.
     */
    @NonNull
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * Viewer list inherited from the earlier message for a reply or, when that is empty, taken
     * from the viewer service. ViewerListBuilder filters it into availableRecipients and reads it
     * again when the send request is written.
     */
    @NonNull
    private ArrayList<MessageRecipient> viewers = new ArrayList<>(0);
    @NonNull
    private ArrayList<MessageRecipient> availableRecipients = new ArrayList<>(0);
    /**
     * Viewers currently chosen. It starts as a copy of every available viewer and is replaced
     * wholesale by onViewersSelected.
     */
    @NonNull
    private ArrayList<MessageRecipient> selectedViewers = new ArrayList<>(0);
    /**
     * Id of the message being replied to, written as ParentMessageID; it stays empty for new
     * messages.
     */
    @NonNull
    private String parentMessageId = "";
    /**
     * Type of the message being replied to. A null value is saved as the reply type, and
     * kMessageTypeEvisit makes applyAttachmentSettings check the IMAGEUPLOADEVISIT security point
     * instead of IMAGEUPLOAD.
     */
    @Nullable
    private Message.MessageType originalMessageType = Message.MessageType.kMessageTypeReply;
    private boolean originalAllowsAttachments = false;
    @NonNull
    private String originalMessageText = "";
    private boolean customSubject = false;
    private boolean singleRecipient = false;
    private boolean attachmentsAllowed = false;
    @NonNull
    private String addedBlurb = "";
    /**
     * Exact text appended under a reply: two newlines plus originalMessageText. validateForm
     * compares the editor against addedBlurb plus this block to detect an unchanged message.
     */
    @NonNull
    private String originalMessageBlock = "";

    private ArrayList<MessageRecipient> providers;
    private ArrayList<Category> subjects;
    private ArrayList<CustomerServiceTopic> topics;
    /**
     * Spinner selections restored from saved state, where -1 means nothing chosen; onContentReady
     * pushes them back into the selectors once their items exist.
     */
    private int selectedProviderIndex = -1;
    private int selectedSubjectIndex = -1;
    private int selectedTopicIndex = -1;
    /**
     * Length of the test-result blurb placed ahead of the message. It widens the message length
     * limit so the user still gets 5000 characters of their own.
     */
    private int blurbLength;
    /**
     * Length of originalMessageBlock once appendOriginalMessage has run, 0 otherwise. The draft,
     * caret and validation code subtract it to find where the user's own text ends.
     */
    private int originalMessageLength;
    /**
     * Draft text restored from saved state; onContentReady appends it to the editor before any
     * quote.
     */
    private String messageText = "";
    private String subjectText = "";
    /**
     * dataLoaded turns true when a load callback finishes and gates the send menu item.
     * screenReady turns true only at the end of onContentReady and is what hasCachedContent
     * reports.
     */
    private boolean dataLoaded = false;
    private boolean screenReady = false;
    private boolean isReply = false;
    private boolean isTestResultQuestion = false;
    private boolean isMedicalAdviceRequest = false;
    /**
     * Set for preset-provider launches so that onContentReady narrows providers to the preset one
     * exactly once, after the recipient list has arrived.
     */
    private boolean needsRecipientRefresh;
    /**
     * sendEnabled drops to false after any failed reply send, so later send taps show the error
     * dialog instead of sending. sendFailed tells a transport error (true) from a server answer
     * without success (false), and that picks the dialog text.
     */
    private boolean sendEnabled = true;
    private boolean sendFailed = false;
    private String encryptedMessageInfo;

    private Message.MessageType messageType = Message.MessageType.kMessageTypeMedicalAdvice;
    private RelativeLayout rootLayout;
    private View attachmentGroupView;
    private LinearLayout composeLayout;
    private LinearLayout attachmentListLayout;
    private EditText messageEditText;
    private EditText subjectEditText;
    private TextView topicText;
    private View topicParentView;
    private TextView toButton;
    private View toParentView;
    private TextView toText;
    private ProviderImageView providerImage;
    private ImageView attachmentLeftArrow;
    private ImageView attachmentRightArrow;
    private TextView attachmentScrollLabel;
    private CustomHorizontalScrollView attachmentScrollView;
    private SelectionSpinner providerSelector;
    private SelectionSpinner topicSelector;
    private SelectionSpinner subjectSelector;
    private TextView viewersLabel;
    private View viewerParentView;
    private EditText attachmentLabelEditText;
    private AlertDialog attachmentLabelDialog;
    private AlertDialog attachmentOptionsDialog;
    private AttachmentDialogFragment attachmentDialog;
    private AttachmentSettings attachmentSettings;
    private int currentAttachmentIndex;
    @Nullable
    private String viewerUserWpr;
    @Nullable
    private String viewerPatientWpr;
    @Nullable
    private GetMessageViewersResponse.MessageViewerSetting messageViewerSetting;
    @Nullable
    private GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting;
    private boolean allowImages = false;
    private boolean allowVideos = false;
    private boolean allowCapture = false;
    private FocusOn initialFocus = FocusOn.Nothing;
    private TextView messageHeaderText;
    @Nullable
    private MessageRecipient presetRecipient;
    @Nullable
    private View attachmentLoadingView;
    @Nullable
    private View settingLoadingView;
    private ImageView externalDataIcon;
    @Nullable
    private LinearLayout externalOrgLayout;
    @Nullable
    private TextView externalOrgText;
    /**
     * Capture targets created by createTempImageUri, keyed by URI string. The same key sits in
     * PreferenceStore under imageUri so that the camera result can be matched back to its
     * StoredFile.
     */
    private final Map<String, StoredFile> tempImageFiles = new HashMap<>();
    private OrganizationInfo organization = new OrganizationInfo();
    /**
     * Taken from the launch extras; when set, finish asks WebViewUtil to refresh before closing.
     */
    private boolean shouldRefreshWebview;

    /**
     * A launch with no extras keeps the medical-advice default type, so onContentFailed falls to
     * its last branch and loads recipients with server subjects.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ComposeActivity.class);
    }

    /**
     * A new medical advice message to the given provider (of the current organization).
     */
    public static Intent createIntent(Context context, IWPProvider provider) {
        // Marks the launch with fromActivity 3, which onContentFailed treats as a preset-recipient
        // request: the single provider becomes presetRecipient and the loaded list is narrowed to
        // it.
        Intent intent = createIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
        ArrayList<MessageRecipient> providers = new ArrayList<>(1);
        providers.add(new MessageRecipient(provider));
        intent.putParcelableArrayListExtra("extras_providers", providers);
        intent.putExtra("extras_fromActivity", 3);
        return intent;
    }

    /**
     * Adds a medical-advice type and a subject. The caller's fromActivity value chooses the
     * onContentFailed branch; for example, 4 keeps this subject and loads recipients without
     * server subjects.
     */
    public static Intent putComposeExtras(Intent msgIntent, String subject, int fromActivity) {
        msgIntent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
        msgIntent.putExtra("extras_subject", subject);
        msgIntent.putExtra("extras_fromActivity", fromActivity);
        return msgIntent;
    }

    /**
     * A null provider leaves the intent untouched. Otherwise it gets the same preset-recipient
     * extras as createIntent with a provider, plus the provider's organization so the recipient
     * load targets it.
     */
    public static Intent putProviderExtras(Intent msgIntent, IMessagingComponentAPI.IMessageProvider provider) {
        if (provider != null) {
            MessageRecipient recipient = new MessageRecipient(provider);
            ArrayList<MessageRecipient> providers = new ArrayList<>(1);
            providers.add(recipient);
            msgIntent.putParcelableArrayListExtra("extras_providers", providers);
            msgIntent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
            msgIntent.putExtra("extras_fromActivity", 3);
            msgIntent.putExtra("extras_msgOrganization", (Parcelable) new OrganizationInfo(provider.getPEOrganizationForMessage()));
        }
        return msgIntent;
    }

    /**
     * True only when the selected person holds the MEDICALADVICE security point.
     */
    public static boolean canRequestMedicalAdvice() {
        return MyChartPerson.hasSecurityPoint("MEDICALADVICE", WPUser.getSelectedPerson());
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }

    public static Intent createIntentForType(Context context, Message.MessageType messageType) {
        Intent intent = ComposeActivity.createIntent(context);
        intent.putExtra("extras_messagetype", messageType.toString());
        return intent;
    }

    /**
     * Builds a medical-advice launch that prefills subject and body from a test result.
     * fromActivity 2 makes onContentFailed store the body as addedBlurb ahead of the user's text.
     */
    public static Intent createIntentForTestResult(Context context, TestResultDetail detail) {
        Intent intent = ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
        ArrayList<MessageRecipient> providers = null;

        if (detail.getProviderInfo() != null) {
            providers = detail.getProviderInfo().getProviders();
        }

        String subject = String.format(context.getString(R.string.wp_testdetail_composesubject), detail.getName());
        String body;
        // The body template depends on the result date. An empty formatted date uses the no-date
        // text, a date-only result leaves out the time, and otherwise both date and time are
        // filled in.
        String date = DateUtil.formatDate(context, detail.getResultDate());
        if (date.length() == 0) {
            body = context.getString(R.string.wp_testdetail_composebodynodate, detail.getName());
        } else if (detail.isDateOnly()) {
            body = context.getString(R.string.wp_testdetail_composebodydateonly, detail.getName(), date);
        } else {
            String time = DateUtil.formatDateWithType(context, detail.getResultDate(), DateUtil.DateFormatType.TIME);
            body = context.getString(R.string.wp_testdetail_composebody, detail.getName(), date, time);
        }
        // Without provider info no provider extra is set, and the recipient load then supplies the
        // full list to choose from.
        if (providers != null) {
            intent.putParcelableArrayListExtra("extras_providers", providers);
        }
        intent.putExtra("extras_fromActivity", 2);
        intent.putExtra("extras_body", body);
        intent.putExtra("extras_subject", subject);
        // The organization goes along only when the HAPPY_TOGETHER feature bit is on, which is
        // also the only case in which onContentFailed reads the organization extra.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            intent.putExtra("extras_msgOrganization", (Parcelable) detail.getOrganization());
        }

        return intent;
    }

    public static Intent createIntentForProvider(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        Intent intent = ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
        putProviderExtras(intent, provider);
        return intent;
    }

    /**
     * The organization given here is read back by readIntentOrganization and then steers the
     * header, the recipient load and the IsExternal and OrgID fields of the send request.
     */
    public static Intent createIntentForOrganization(Context context, Message.MessageType messageType, OrganizationInfo organization) {
        Intent intent = createIntent(context);
        intent.putExtra("extras_msgOrganization", (Parcelable) organization);
        intent.putExtra("extras_messagetype", messageType.toString());
        return intent;
    }

    /**
     * Fills the quoted-message template with the date, sender, recipient name, subject and body
     * from the extras. The sender is providers.get(0), so providers must already hold the extras'
     * list, as onContentFailed sets it just before calling this. When the locale requires English
     * messages, the template comes from an English configuration context so the quote matches the
     * English reply prefix.
     */
    private String buildOriginalMessageText(Bundle extras) {
        if (LocaleUtil.getCurrentPELocale().requiresEnglishMessages()) {
            Context engContext = createEnglishContext();
            return engContext.getString(R.string.wp_compose_origmsgtemplate,
                    extras.getString("extras_datesent"),
                    RecipientFormatter.formatName(providers.get(0)),
                    extras.getString("extras_to_name"),
                    extras.getString("extras_subject"),
                    extras.getString("extras_body")
            );
        } else {
            return getString(R.string.wp_compose_origmsgtemplate,
                    extras.getString("extras_datesent"),
                    RecipientFormatter.formatName(providers.get(0)),
                    extras.getString("extras_to_name"),
                    extras.getString("extras_subject"),
                    extras.getString("extras_body")
            );
        }
    }

    /**
     * Called from each load callback once its data is in. It fills the editor, shows the right
     * controls, restores the saved selections and focus, and finally marks the screen ready.
     */
    @Override
    protected void onContentReady() {
        //If we need the preset recipient, select it, since we're now ready to continue.
        if (this.needsRecipientRefresh) {
            selectPresetRecipient();
            this.needsRecipientRefresh = false;
        }
        // The restored draft goes in before any quote is appended, so for a reply the user's text
        // ends up ahead of the quoted block.
        messageEditText.setText(messageEditText.getText() + messageText);
        boolean isCustomServiceType = messageType == Message.MessageType.kMessageTypeCustomerService;
        if (isReply) {
            // appendOriginalMessage must run before setupComposeFields because the message length
            // filter is sized from originalMessageLength.
            appendOriginalMessage();
            setupComposeFields();
            // Log the new reply request
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.Messaging,
                    AuditUtil.CommandActionType.Get, "new reply to message"));
        } else if (isTestResultQuestion) {
            setupComposeFields();
            // The blurb is prepended only after the data has loaded. With a 40-character blurb and
            // an empty draft the editor starts with exactly those 40 characters, which
            // validateForm rejects until the user edits them.
            if (dataLoaded) {
                messageEditText.setText(addedBlurb + messageEditText.getText());
            }
            // Log the new test result question
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MedicalAdviceRequest,
                    AuditUtil.CommandActionType.Get, "new test result message"));
        } else if (isCustomServiceType) {
            setupComposeFields();
            // Log the new cust-svc request
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.CustomerServiceRequest,
                    AuditUtil.CommandActionType.Get, "custsvc-form"));
        } else {    // medical advice, default
            setupComposeFields();
            // Log the new med advice request
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MedicalAdviceRequest,
                    AuditUtil.CommandActionType.Get, "medAdvice-form"));
        }
        //Restore the spinner selections
        if (!customSubject) {
            subjectSelector.setSelectedIndex(selectedSubjectIndex);
        }
        // The provider index is restored only when a picker exists; single-recipient and customer
        // service forms show no provider picker.
        if (!singleRecipient && !isCustomServiceType) {
            providerSelector.setSelectedIndex(selectedProviderIndex);
        }
        if (isCustomServiceType && topicSelector != null) {
            topicSelector.setSelectedIndex(selectedTopicIndex);
        }
        // Focus, title and accessibility setup run last, after every selector has its items,
        // because reopening a picker or reading the subject index needs the filled lists.
        focusInitialField();
        updateTitleFromSubject();
        setupAccessibilityFocus();
        screenReady = true;
    }

    /**
     * Binds the fixed views and hides every optional section; setupComposeFields and the load
     * callbacks reveal the sections that the loaded data calls for. It also reads the message type
     * and organization from the intent first, since the header text depends on both.
     */
    private void bindViews() {
        subjectEditText = findViewById(R.id.Compose_SubjectNone);
        messageEditText = findViewById(R.id.Compose_Message);
        composeLayout = findViewById(R.id.Compose_LinearLayout);
        viewersLabel = findViewById(R.id.Compose_ViewerListLabel);
        viewerParentView = findViewById(R.id.Compose_ViewerParent);
        viewerParentView.setVisibility(View.GONE);
        topicText = findViewById(R.id.Compose_TopicText);
        topicParentView = findViewById(R.id.Compose_TopicParent);
        topicParentView.setVisibility(View.GONE);
        toButton = findViewById(R.id.Compose_ToButton);
        toButton.setVisibility(View.GONE);
        toParentView = findViewById(R.id.wp_Compose_ToParent);
        toParentView.setVisibility(View.GONE);
        toText = findViewById(R.id.Compose_ToText);
        providerImage = findViewById(R.id.wp_provider_image);
        attachmentGroupView = findViewById(R.id.Compose_AttachmentGroup);
        attachmentGroupView.setVisibility(View.GONE);
        attachmentListLayout = findViewById(R.id.Compose_AttachmentList);
        attachmentScrollLabel = findViewById(R.id.Compose_AttachmentScrollLabel);
        attachmentScrollView = findViewById(R.id.Compose_AttachmentScrollView);
        attachmentLeftArrow = findViewById(R.id.Compose_AttachmentLeftArrow);
        attachmentRightArrow = findViewById(R.id.Compose_AttachmentRightArrow);
        attachmentLoadingView = findViewById(R.id.wp_compose_attachmentloading);
        externalOrgLayout = findViewById(R.id.Compose_h2g_view);
        externalOrgText = findViewById(R.id.Compose_external_org);
        externalDataIcon = findViewById(R.id.Compose_external_data_icon);

        TextView regardingText = findViewById(R.id.Compose_RegardingText);
        // A missing selected person falls back to an empty WPUser so that the name line still gets
        // a value.
        MyChartPerson selectedPerson = Optional.ofNullable(WPUser.getSelectedPerson()).orElse(new WPUser());
        regardingText.setText(selectedPerson.getFullname());

        readIntentMessageType();
        readIntentOrganization();

        messageHeaderText = findViewById(R.id.Compose_MessageHeader);
        messageHeaderText.setText(getHeaderForType(messageType));
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            messageHeaderText.setBackgroundColor(
                    currentTheme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR)
            );
        }
        TextView subjectButton = findViewById(R.id.Compose_SubjectButton);
        subjectSelector = new SelectionSpinner(subjectButton, R.string.wp_compose_subjectspinnerprompt);
        // Clicking the attachment text will launch the file chooser
        if (attachmentsAllowed) {
            attachmentScrollLabel.setOnClickListener(this::onAttachmentButtonClicked);
        }
    }

    /**
     * An empty or missing type keeps the medical-advice default; a present string must match a
     * MessageType constant name for Enum.valueOf.
     */
    private void readIntentMessageType() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String type = extras.getString("extras_messagetype");
            if (!TextUtil.isNullOrEmpty(type)) {
                messageType = Message.MessageType.valueOf(type);
            }
        }
    }

    /**
     * A launch with extras but no organization gets a non-external OrganizationInfo. Without
     * extras the field keeps its initial value.
     */
    private void readIntentOrganization() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            OrganizationInfo organizationInfo = extras.getParcelable("extras_msgOrganization");
            if (organizationInfo != null) {
                organization = organizationInfo;
            } else {
                organization = new OrganizationInfo(false);
            }
        }
    }

    /**
     * The organization name and logo row is shown only for external organizations and otherwise
     * stays hidden from bindViews.
     */
    private void showExternalOrg() {
        if (organization.isExternal()) {
            CommunityUtil.loadOrgLogo(this, organization, externalDataIcon);
            externalOrgText.setText(organization.getOrganizationName());
            externalOrgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Customer service is checked first. An external organization puts its name into the header
     * template, and everything else gets the medical advice header.
     */
    private String getHeaderForType(Message.MessageType type) {
        if (type == Message.MessageType.kMessageTypeCustomerService) {
            return CustomStrings.get(this, CustomStrings.StringType.CUSTOMER_SERVICE_HEADER);
        } else if (organization != null && organization.isExternal()) {
            return getString(R.string.wp_compose_h2g_header, organization.getOrganizationName());
        } else {
            return CustomStrings.get(this, CustomStrings.StringType.MEDICAL_ADVICE_HEADER);
        }
    }

    private String getTitleForType(Message.MessageType type) {
        if (type == Message.MessageType.kMessageTypeCustomerService) {
            return CustomStrings.get(this, CustomStrings.StringType.CUST_SVC_TITLE);
        } else {
            return CustomStrings.get(this, CustomStrings.StringType.MED_ADVICE_TITLE);
        }
    }

    private void setupComposeFields() {
        boolean custServiceRequest = (messageType == Message.MessageType.kMessageTypeCustomerService);
        String maxLengthText = Integer.toString(5000);
        // For a reply the limit includes the quote: with a 312-character block the filter allows
        // 5312 characters, so 5000 remain for typed text. Otherwise the blurb length is added in
        // the same way, which is 0 when there is no blurb.
        if (originalMessageLength > 0) {
            messageEditText.setFilters(
                    new InputFilter[]{
                            new MaxLengthMessageFilter(this, originalMessageLength + 5000,
                                    getString(R.string.wp_compose_maxmessagelength, maxLengthText)),
                            new CustomText(originalMessageLength - 1),
                            new CharacterSetInputFilter(this)
                    }
            );
        } else {
            messageEditText.setFilters(
                    new InputFilter[]{
                            new MaxLengthMessageFilter(this, blurbLength + 5000,
                                    getString(R.string.wp_compose_maxmessagelength, maxLengthText)
                            ),
                            new CharacterSetInputFilter(this)
                    }
            );
        }

        // Swaps the loading indicator for the form. Both views are bound in loadContent, which
        // must have run first.
        settingLoadingView.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);
        addTextWatcher(messageEditText, false);

        // A free-text subject is used when the server sent no subjects or for customer service.
        // customSubject then picks the text box in validation, title and send code.
        if (subjects == null || subjects.isEmpty() || custServiceRequest) {
            customSubject = true;
            subjectSelector.getView().setVisibility(View.GONE);
            String maxLengthSubject = Integer.toString(100);
            subjectEditText.setFilters(new InputFilter[]{
                    new MaxLengthMessageFilter(this, 100,
                            getString(R.string.wp_compose_maxsubjectlength, maxLengthSubject)
                    ),
                    new CharacterSetInputFilter(this)
            });
            subjectEditText.setText(subjectText);
            subjectEditText.setVisibility(View.VISIBLE);
            // Only the subject box rebuilds the title on each edit; the message box watcher was
            // added with false.
            addTextWatcher(subjectEditText, true);
        } else {
            showSubjectSelector(subjectSelector, subjects, true);
        }
        // Customer service shows a picker for two or more topics, and fixed text with index 0
        // preselected for exactly one. With none it shows nothing, and validateForm then skips the
        // topic check.
        if (custServiceRequest) {
            if (topics.size() > 1) {
                showTopicSelector(topicSelector, topics);
                findViewById(R.id.wp_separator_for_topic).setVisibility(View.VISIBLE);
            } else if (topics.size() == 1) {
                topicText.setText(topics.get(0).getName());
                selectedTopicIndex = 0;
                findViewById(R.id.wp_separator_for_topic).setVisibility(View.VISIBLE);
            }
        } else if (providers.size() > 1) {

            for (MessageRecipient provider : providers) {
                provider.updateDisplayName(this);
            }
            // The cast holds because showProviderSection creates providerSelector as a
            // ProviderSelector during the recipient callback.
            showProviders((ProviderSelector) providerSelector, providers);

        } else if (providers.size() == 1) {
            MessageRecipient provider = providers.get(0);
            toText.setVisibility(View.VISIBLE);
            toText.setText(provider.buildDisplayText(this));
            if (ImageLoader.isProviderPhotosEnabled()) {
                providerImage.setVisibility(View.VISIBLE);
                providerImage.setProvider(provider, provider.buildDisplayText(this));
            } else {
                providerImage.setVisibility(View.GONE);
            }
            singleRecipient = true;
        } else {
            showAlertWithCancel(getString(R.string.wp_compose_alert_noselectableprovider_message), getString(R.string.wp_compose_alert_noselectableprovider_title), true, true);
        }
        if (attachmentsAllowed) {
            setupAttachmentDialogs();
            // Clear any thumbnails that are already present before adding them again.
            attachmentListLayout.removeAllViews();

            //Add thumbnails
            int numAttachments = Math.min(attachmentSettings.getMaxAttachments(), attachments.size() + 1);
            for (int i = 0; i < numAttachments; i++) {
                addAttachmentThumbnail();
            }

            attachmentScrollView.setOnScrollChangedListener(this::onAttachmentsScrolled);
            updateAttachmentDisplay();
            attachmentGroupView.setVisibility(View.VISIBLE);
            findViewById(R.id.wp_separator_for_attachement).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only for two or more topics. With a single topic topicSelector stays null, which
     * validateForm, onSaveState and populateSendRequest each check before use.
     */
    private void showTopicSection() {
        topicParentView.setVisibility(View.VISIBLE);
        topicSelector = new SelectionSpinner(topicText, R.string.wp_message_topics);
    }

    private void onViewerFocusChanged(View v, boolean hasFocus) {
        updateTitleFromSubject();
    }

    /**
     * Returning false leaves the key event to the editor's normal handling after the title
     * refresh.
     */
    private boolean onMessageKey(View v, int code, KeyEvent event) {
        updateTitleFromSubject();
        return false;
    }

    @SuppressWarnings("unchecked")
    private void showTopicSelector(SelectionSpinner topicSelector, List list) {
        topicSelector.getView().setVisibility(View.VISIBLE);
        ProviderClickListener providerClickListener =
                new ProviderClickListener(this, topicSelector);
        topicSelector.getView().setOnClickListener(providerClickListener);
        topicSelector.setItems(list);
    }

    /**
     * When shouldRefreshTitle is set, both choosing an item and a focus change on the picker view
     * rebuild the title from the chosen subject.
     */
    private void showSubjectSelector(SelectionSpinner subjectSelector, List list, boolean shouldRefreshTitle) {
        subjectSelector.getView().setVisibility(View.VISIBLE);
        ProviderClickListener providerClickListener =
                new ProviderClickListener(this, subjectSelector);

        subjectSelector.getView().setOnClickListener(providerClickListener);

        if (shouldRefreshTitle) {
            subjectSelector.getView().setOnFocusChangeListener(this::onViewerFocusChanged);
            subjectSelector.setOnItemSelectedListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ComposeActivity.this.updateTitleFromSubject();
                }
            });
        }
        subjectSelector.setItems(list);

    }

    /**
     * The photo view is made visible and clickable only when provider photos are enabled; it then
     * opens the same picker as the button.
     */
    @SuppressWarnings("unchecked")
    private void showProviders(ProviderSelector providerSelector, List list) {
        providerSelector.getView().setVisibility(View.VISIBLE);
        ProviderClickListener providerClickListener = new ProviderClickListener(this, providerSelector);
        providerSelector.getView().setOnClickListener(providerClickListener);

        findViewById(R.id.wp_separator_for_recipient).setVisibility(View.VISIBLE);

        if (ImageLoader.isProviderPhotosEnabled()) {
            providerSelector.getImageView().setVisibility(View.VISIBLE);
            providerSelector.getImageView().setOnClickListener(providerClickListener);
        }

        providerSelector.setItems(list);
    }

    /**
     * For example, ["jpg","png","gif"] gives jpg, separator, png, separator, gif, with no
     * separator after the last item; an empty list gives "".
     */
    private String joinWithSeparator(List<String> values) {
        StringBuilder joined = new StringBuilder();
        int size = values.size();
        for (int i = 0; i < size; i++) {
            joined.append(values.get(i));
            if (i != size - 1) {
                joined.append(CustomStrings.get(this, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
            }
        }

        return joined.toString();
    }

    /**
     * Passes the full available list, the current selection and the confidentiality setting; the
     * chosen list comes back through onViewersSelected. Retaining the instance keeps the fragment
     * across configuration changes.
     */
    private void showViewerDialog(View view) {
        ViewersDialogFragment rez =
                ViewersDialogFragment.newInstance(availableRecipients, selectedViewers, confidentialitySetting);
        rez.setRetainInstance(true);
        rez.show(getSupportFragmentManager(), "messages.ViewerFragment");
    }

    /**
     * Posted from onAttachmentReady so that it runs after the new thumbnail has been laid out.
     */
    private void scrollAttachmentsToEnd() {
        attachmentScrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * The add label hides once the list is full. With a maximum of 3 and one attachment, remaining
     * is 2. With none, the start hint is placed before the count and only its own characters get
     * the primary text color.
     */
    private void updateAttachmentDisplay() {
        if (attachments.size() < attachmentSettings.getMaxAttachments()) {
            attachmentScrollLabel.setVisibility(View.VISIBLE);
        } else {
            attachmentScrollLabel.setVisibility(View.GONE);
        }
        int remaining = attachmentSettings.getMaxAttachments() - attachments.size();
        String hintEnd = String.format(getString(R.string.wp_attach_hintend), Integer.toString(remaining));
        if (attachments.size() == 0) {
            String hintStart = getString(R.string.wp_attach_hintstart);
            attachmentScrollLabel.setText(String.format("%1$s %2$s", hintStart, hintEnd), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) attachmentScrollLabel.getText();
            spannable.setSpan(new ForegroundColorSpan(UiUtil.getColorFromAttribute(ComposeActivity.this, android.R.attr.textColorPrimary)), 0, hintStart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            attachmentScrollLabel.setText(spannable);
        } else {
            attachmentScrollLabel.setText(hintEnd);
        }
        // Arrow visibility depends on laid-out widths, so it is posted to run after layout.
        attachmentScrollView.post(this::updateAttachmentArrows);
    }

    private void onAttachmentsScrolled(int l, int t, int oldl, int oldt) {
        updateAttachmentArrows();
    }

    /**
     * The right arrow hides when the last child's right edge lies within the visible window (width
     * plus scroll offset). For example, width 300, scrollX 0 and a right edge of 420 keep it
     * visible. The left arrow hides when the first child's left edge equals the scroll offset,
     * which means the strip is at its start.
     */
    private void updateAttachmentArrows() {
        if (attachmentScrollView.getChildAt(attachmentScrollView.getChildCount() - 1).getRight() <= attachmentScrollView.getWidth() + attachmentScrollView.getScrollX()) {
            attachmentRightArrow.setVisibility(View.INVISIBLE);
        } else {
            attachmentRightArrow.setVisibility(View.VISIBLE);
        }

        if (attachmentScrollView.getChildAt(0).getLeft() == attachmentScrollView.getScrollX()) {
            attachmentLeftArrow.setVisibility(View.INVISIBLE);
        } else {
            attachmentLeftArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The new view's tag is its child index, and onThumbnailClicked compares it with
     * attachments.size() to tell a filled slot from the add slot. Removal only drops the last
     * view, so tags keep matching positions.
     */
    private void addAttachmentThumbnail() {
        int index = attachmentListLayout.getChildCount();
        final ImageView thumbnail = new ImageView(this);
        thumbnail.setTag(index);

        int thumbnailSize = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentside));
        int leftRightMargin = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentleftrightmargin));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
        params.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        thumbnail.setLayoutParams(params);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setOnClickListener(v -> onThumbnailClicked(thumbnail, v));

        attachmentListLayout.addView(thumbnail);
        updateAttachmentThumbnail(index);
    }

    /**
     * An index below attachments.size() shows that attachment's preview, or a video or image
     * placeholder when it has none, with its display name for accessibility. Any other index is
     * drawn as the add slot.
     */
    private void updateAttachmentThumbnail(int index) {
        ImageView thumbnail = (ImageView) attachmentListLayout.getChildAt(index);
        if (index < attachments.size()) {
            Attachment attachment = attachments.get(index);
            Bitmap preview = attachment.getThumbnail(ComposeActivity.this);
            if (preview != null) {
                thumbnail.setImageBitmap(preview);
            } else if (attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO) {
                thumbnail.setImageResource(R.drawable.wp_no_thumbnail_video);
            } else {
                thumbnail.setImageResource(R.drawable.wp_no_thumbnail_image);
            }
            thumbnail.setContentDescription(getAttachmentDisplayName(index));
        } else {
            thumbnail.setImageResource(R.drawable.wp_add_attachment);
            thumbnail.setBackgroundResource(R.color.wp_message_compose_thumbnail_background);
            thumbnail.setContentDescription(getString(R.string.wp_attach_hintstart));
        }
    }

    /**
     * When getPresetId is true, the callback also takes the server's subjects and, for an external
     * organization, the server's header text. When false, no subjects are set, so
     * setupComposeFields shows the free-text subject box holding the intent's subject.
     */
    private void loadRecipients(boolean getPresetId) {
        MessageService.RecipientsCallback sessionCallback = new MessageService.RecipientsCallback() {
            @Override
            public void onError(MyChartError error) {
                showErrorResponse(error, true);
            }

            @Override
            public void onSuccess(MessageRecipientsResult recipientsResult, String messageHeader) {
                applyAttachmentSettings(recipientsResult.getAttachmentSettings());
                providers = recipientsResult.getProviders();
                // Additional providers are appended after the main ones; the picker and the index
                // lookup in populateSendRequest both use this combined order.
                providers.addAll(recipientsResult.getAdditionalProviders());

                // For external organizations each recipient is tagged with that organization, and
                // selectPresetRecipient keeps a list entry's own organization when it has one.
                if (organization != null && organization.isExternal()) {
                    for (MessageRecipient recipient : providers) {
                        recipient.setOrganization(organization);
                    }
                }

                // The provider selector must exist before onContentReady, which restores its index
                // and fills it in setupComposeFields.
                showProviderSection();

                if (getPresetId) {
                    subjects = recipientsResult.getSubjects();
                    if (organization != null && organization.isExternal() && !TextUtil.isNullOrEmpty(messageHeader)) {
                        messageHeaderText.setText(messageHeader);
                    }
                }

                // dataLoaded is set before onContentReady so that the test-result branch there
                // sees it and prepends the blurb.
                dataLoaded = true;
                onContentReady();
            }
        };

        MessageService.getRecipients(this, organization, sessionCallback);
    }

    /**
     * Hides the row when no viewer is available; otherwise it shows the selected names, and
     * tapping them opens the viewer dialog.
     */
    private void showViewers() {
        if (availableRecipients.size() == 0) {
            viewerParentView.setVisibility(View.GONE);
            return;
        }

        viewerParentView.setVisibility(View.VISIBLE);
        findViewById(R.id.wp_separator_for_viewers).setVisibility(View.VISIBLE);
        viewersLabel.setText(RecipientFormatter.formatNames(this, selectedViewers));
        viewersLabel.setOnClickListener(ComposeActivity.this::showViewerDialog);
    }

    /**
     * The quote color span runs from index 2 to the end of the editor; with an empty draft that is
     * exactly the quote after its two newlines.
     */
    private void appendOriginalMessage() {
        originalMessageBlock = "\n\n" + originalMessageText;
        originalMessageLength = originalMessageBlock.length();
        messageEditText.setText(messageEditText.getText() + originalMessageBlock);
        Editable messageEditable = messageEditText.getText();
        messageEditable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.wp_OriginalMessageText, null)),
                2,
                messageEditable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    /**
     * Every edit calls DeviceTimer.reset. With reloadTitle set, every change and key press also
     * rebuilds the title.
     */
    private void addTextWatcher(final EditText editText, final boolean reloadTitle) {
        if (reloadTitle) {
            editText.setOnKeyListener(this::onMessageKey);
        }

        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                if (reloadTitle) {
                    updateTitleFromSubject();
                }

                DeviceTimer.reset();
            }
        });
    }

    /**
     * The title comes from the free-text subject or from the selected subject's name. A blank text
     * or no selection (index -1) falls back to the title for the message type.
     */
    private void updateTitleFromSubject() {
        String titleText;
        if (customSubject) {
            titleText = subjectEditText.getText().toString();
        } else {
            int subjectIndex = subjectSelector.getSelectedIndex();
            titleText = subjectIndex > -1 ? subjects.get(subjectIndex).getName() : null;
        }

        if (StringUtils.isNullOrWhiteSpace(titleText)) {
            setTitle(getTitleForType(messageType));
        } else {
            setTitle(titleText);
        }
    }

    /**
     * The default text covers a failed send. When isReply is true and sendFailed is false, the
     * no-reply text is shown instead, and dismissing it sets a canceled result carrying the flag
     * that tells the caller to disable reply.
     */
    private void showSendErrorDialog() {
        int message = R.string.wp_compose_sendingerror;
        AlertDialogHelper.AlertDialogListener listener = null;
        if (isReply && !sendFailed) {
            message = R.string.wp_compose_sendingnoreply;
            listener = new AlertDialogHelper.AlertDialogListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent disableIntent = new Intent();
                    disableIntent.putExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", true);
                    setResult(RESULT_CANCELED, disableIntent);
                }
            };
        }
        AlertDialogHelper.showAlertDialog(this, 0, message, 0, listener);
    }

    /**
     * Hides the strip while a file is being turned into an attachment; onAttachmentReady ends this
     * state on both of its paths.
     */
    private void setAttachmentLoading(boolean isLoading) {
        attachmentGroupView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        attachmentLoadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes a shared-cache file for the camera to write into and records it in tempImageFiles and
     * in PreferenceStore under imageUri, so that onPostLoginActivityResult can find it. It returns
     * null when no URI can be made, and onUserChoseType then shows a toast.
     */
    @Nullable
    private Uri createTempImageUri(String fileExtension) {
        StoredFile imageFile = new StoredFile(this, FileUtil.FileType.MYCHART_INTERNAL_CACHE_SHARED, fileExtension);
        Uri picUri = imageFile.getUri(this);
        if (picUri == null) {
            return null;
        }
        String uriString = picUri.toString();
        tempImageFiles.put(uriString, imageFile);
        PreferenceStore.putString("imageUri", uriString);
        return picUri;
    }

    /**
     * onFileLoaded builds the attachment and onComplete hands it on. A completion without a prior
     * onFileLoaded therefore delivers null and shows the not-found message, as onError does.
     */
    private void loadAttachmentFile(CropSource picUri) {
        DeviceUtil.loadStoredFileAsync(this, picUri, FileUtil.FileType.MYCHART_INTERNAL_CACHE_SHARED, new FileDownloadListener() {
            private Attachment attachment = null;

            @Override
            public void onFileLoaded(CropSource cropSource) {
                attachment = createAttachment(picUri);
            }

            @Override
            public void onComplete(CropSource cropSource) {
                onAttachmentReady(attachment);
            }

            @Override
            public void onError(IOException e) {
                onAttachmentReady(null);
            }
        });
    }

    private Attachment createAttachment(CropSource source) {
        return new Attachment(this, source);
    }

    /**
     * Posts a settings request carrying the encrypted message info and, for external
     * organizations, the external flag and organization id; the response yields the topics.
     * Attachment settings are applied as null, and applyAttachmentSettings already turns
     * attachments off for customer service.
     */
    private void loadCustomerServiceSettings() {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback() {
            @Override
            public void onError(MyChartError error) {
                showErrorResponse(error, true);
            }

            @Override
            public void onResponse(Object o) {
                String response = (String) o;
                CustomerServiceSettingsResponse settingsResponse = XmlUtils.parseFirstObject(response, "CustomerServiceSettings", CustomerServiceSettingsResponse.class);
                // A response with no settings element shows an error instead of building the form,
                // so dataLoaded stays false.
                if (settingsResponse == null) {
                    showErrorResponse(new MyChartError(new Exception("Failed to get customer service settings")), true);
                    return;
                }
                applyAttachmentSettings(null);
                topics = settingsResponse.getTopics();

                // One topic shows the fixed topic row; two or more also create the topic picker;
                // with none the row stays hidden.
                if (topics.size() == 1) {
                    topicParentView.setVisibility(View.VISIBLE);
                } else if (topics.size() > 1) {
                    showTopicSection();
                }

                dataLoaded = true;
                onContentReady();
            }
        });

        // Any failure while building or posting the request goes to the same error handler as a
        // server error.
        try {
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
            writer.startUtf8Document();
            writer.startTag("GetCustomerServiceSettingsRequest");
            writer.writeTextElement("EncMsgInfo", encryptedMessageInfo);
            if (organization.isExternal()) {
                writer.writeTextElement("IsExternal", String.valueOf(organization.isExternal()));
                writer.writeTextElement("OrgID", organization.getOrganizationID());
            }
            writer.endTag("GetCustomerServiceSettingsRequest");
            writer.endDocument();
            String request = writer.toString();
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            task.postWithTimeout("GetCustomerServiceSettings", request, WPUser.getProxyIndex());
        } catch (Exception e) {
            showErrorResponse(new MyChartError(e), true);
        }
    }

    /**
     * Creates the provider selector on the To button with the photo view. It is called from the
     * recipient callback before onContentReady needs it.
     */
    private void showProviderSection() {
        toParentView.setVisibility(View.VISIBLE);
        providerSelector = new ProviderSelector(toButton, R.string.wp_compose_tospinnerprompt, providerImage);
    }

    /**
     * With accessibility on, when the message box gets accessibility focus it also takes input
     * focus, the keyboard is requested, and the caret is posted to just before the quote. For
     * example, "Hi" above a 12-character block gives 14 characters and a caret at 2.
     */
    private void setupAccessibilityFocus() {
        if (AccessibilityUtil.isAccessibilityEnabled(this)) {
            ViewCompat.setAccessibilityDelegate(composeLayout, new AccessibilityDelegateCompat() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    int eventType = event.getEventType();
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (child.getId() == messageEditText.getId()) {
                            messageEditText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
                            messageEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageEditText.setSelection(messageEditText.getText().length() - originalMessageLength);
                                }
                            });
                        }
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }
    }

    /**
     * Binds the loading and root views before bindViews, since setupComposeFields toggles them
     * once data arrives.
     */
    @Override
    protected void loadContent() {
        rootLayout = findViewById(R.id.Compose_Parent);
        settingLoadingView = findViewById(R.id.wp_setting_loading);
        setTitle(R.string.wp_compose_title);
        bindViews();
    }

    /**
     * Returns false: this screen handles no session response here.
     */
    @Override
    protected boolean handleSession(Object response) {
        return false;
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();

        MyChartActivitySystemBarsKt.applySystemBarInsets(
                this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.Compose_Root)
        );
    }

    /**
     * Writes selector indices, flags, texts, loaded lists and attachments under fixed keys that
     * setUpContent reads back. The draft is saved without the quote through getDraftMessage, and
     * the quote text is saved separately.
     */
    @Override
    protected void onSaveState(Bundle outState) {
        SelectionSpinner providerSelector = this.providerSelector;
        outState.putInt("PARCEL_SELECTEDPROVIDER",
                (providerSelector != null) ? providerSelector.getSelectedIndex() : -1);
        SelectionSpinner topicSelector = this.topicSelector;
        outState.putInt("PARCEL_SELECTEDTOPIC",
                (topicSelector != null) ? topicSelector.getSelectedIndex() : selectedTopicIndex);
        outState.putBoolean("PARCEL_CUSTOMSUBJECT", customSubject);
        outState.putBoolean("PARCEL_ALLOW_ATTACHMENTS", attachmentsAllowed);
        SelectionSpinner subjectSelector = this.subjectSelector;
        outState.putInt("PARCEL_SELECTEDSUBJECT", (subjectSelector != null) ? subjectSelector.getSelectedIndex() : -1);
        outState.putString("PARCEL_ORIGINALMESSAGE", originalMessageText);
        outState.putString("PARCEL_MESSAGE", getDraftMessage());
        EditText subjectEditText = this.subjectEditText;
        outState.putString("PARCEL_SUBJECT", (subjectEditText != null) ? subjectEditText.getText().toString() : "");
        outState.putString("PARCEL_ORIGINALID", parentMessageId);
        outState.putInt(
                "PARCEL_ORIGINALMESSAGETYPE",
                (originalMessageType == null ? Message.MessageType.kMessageTypeReply : originalMessageType).getValue()
        );
        outState.putBoolean("PARCEL_ORIGINALMESSAGEALLOWSREPLYATTACHMENTS", originalAllowsAttachments);
        outState.putInt("PARCEL_MESSAGETYPE", messageType.getValue());
        outState.putString("PARCEL_MESSAGEINFO", encryptedMessageInfo);
        outState.putBoolean("PARCEL_ISMSGREPLY", isReply);
        outState.putBoolean("PARCEL_ISRESULTQUESTION", isTestResultQuestion);
        outState.putBoolean("PARCEL_ISMEDADVICEREQUEST", isMedicalAdviceRequest);
        outState.putString("PARCEL_ADDEDBLURB", addedBlurb);
        outState.putInt("PARCEL_BLURBLENGTH", blurbLength);
        outState.putInt("PARCEL_CURRENTATTACHMENT", currentAttachmentIndex);
        outState.putParcelableArrayList(".messages.ComposeActivity#providers", providers);
        outState.putParcelableArrayList(".messages.ComposeActivity#subjects", subjects);
        outState.putParcelableArrayList(".messages.ComposeActivity#topics", topics);
        outState.putParcelableArrayList(".messages.ComposeActivity#attachments", attachments);
        outState.putBoolean(".messages.ComposeActivity#allowCapture", allowCapture);
        outState.putBoolean(".messages.ComposeActivity#allowPhotos", allowImages);
        outState.putBoolean(".messages.ComposeActivity#allowVideos", allowVideos);
        outState.putParcelable(".messages.ComposeActivity#attachmentSettings", attachmentSettings);
        // Only one focus target is saved, checked in this order: open subject picker, open
        // provider picker, subject box, message box, viewer label, open topic picker (saved as
        // RegardingBox).
        FocusOn focus = FocusOn.Nothing;
        if (this.subjectSelector.isShowing()) {
            focus = FocusOn.SubjectSelection;
        } else if (providerSelector != null && providerSelector.isShowing()) {
            focus = FocusOn.ProviderSelection;
        } else if (this.subjectEditText.hasFocus()) {
            focus = FocusOn.SubjectBox;
        } else if (messageEditText.hasFocus()) {
            focus = FocusOn.MessageBox;
        } else if (viewersLabel.hasFocus()) {
            focus = FocusOn.ViewerBox;
        } else if (topicSelector != null && topicSelector.isShowing()) {
            focus = FocusOn.RegardingBox;
        }
        outState.putString(".messages.ComposeActivity#initialFocus", focus.name());
        // A pending camera target is saved with its StoredFile so that the capture result can
        // still be matched if the activity is recreated while the camera is open.
        final String uriString = PreferenceStore.getString("imageUri", "");
        if (!StringUtils.isNullOrWhiteSpace(uriString)) {
            StoredFile imageFile = tempImageFiles.get(uriString);
            if (imageFile != null) {
                outState.putString(".messages.ComposeActivity#tempImageKey", uriString);
                outState.putParcelable(".messages.ComposeActivity#tempImageFilePath", imageFile);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        setUpContent(bundle);
    }

    /**
     * Reads back the keys written by onSaveState. Missing selection ints default to -1 and other
     * missing ints to 0, and the stored type ints are turned back into types through
     * MessageType.getEnum.
     */
    @Override
    protected void setUpContent(Bundle bundle) {
        selectedProviderIndex = bundle.getInt("PARCEL_SELECTEDPROVIDER", -1);
        selectedTopicIndex = bundle.getInt("PARCEL_SELECTEDTOPIC", -1);
        customSubject = bundle.getBoolean("PARCEL_CUSTOMSUBJECT", false);
        attachmentsAllowed = bundle.getBoolean("PARCEL_ALLOW_ATTACHMENTS", false);
        selectedSubjectIndex = bundle.getInt("PARCEL_SELECTEDSUBJECT", -1);
        originalMessageText = bundle.getString("PARCEL_ORIGINALMESSAGE");
        messageText = bundle.getString("PARCEL_MESSAGE");
        messageType = Message.MessageType.getEnum(bundle.getInt("PARCEL_MESSAGETYPE"));
        encryptedMessageInfo = bundle.getString("PARCEL_MESSAGEINFO");
        subjectText = bundle.getString("PARCEL_SUBJECT");
        parentMessageId = bundle.getString("PARCEL_ORIGINALID");
        originalMessageType = Message.MessageType.getEnum(bundle.getInt("PARCEL_ORIGINALMESSAGETYPE"));
        originalAllowsAttachments = bundle.getBoolean("PARCEL_ORIGINALMESSAGEALLOWSREPLYATTACHMENTS");
        isReply = bundle.getBoolean("PARCEL_ISMSGREPLY", false);
        isTestResultQuestion = bundle.getBoolean("PARCEL_ISRESULTQUESTION", false);
        isMedicalAdviceRequest = bundle.getBoolean("PARCEL_ISMEDADVICEREQUEST", false);
        addedBlurb = bundle.getString("PARCEL_ADDEDBLURB");
        blurbLength = bundle.getInt("PARCEL_BLURBLENGTH", 0);
        currentAttachmentIndex = bundle.getInt("PARCEL_CURRENTATTACHMENT");
        providers = bundle.getParcelableArrayList(".messages.ComposeActivity#providers");
        subjects = bundle.getParcelableArrayList(".messages.ComposeActivity#subjects");
        topics = bundle.getParcelableArrayList(".messages.ComposeActivity#topics");
        attachments = bundle.getParcelableArrayList(".messages.ComposeActivity#attachments");
        allowCapture = bundle.getBoolean(".messages.ComposeActivity#allowCapture");
        allowImages = bundle.getBoolean(".messages.ComposeActivity#allowPhotos");
        allowVideos = bundle.getBoolean(".messages.ComposeActivity#allowVideos");
        attachmentSettings = bundle.getParcelable(".messages.ComposeActivity#attachmentSettings");
        initialFocus = FocusOn.valueOf(bundle.getString(".messages.ComposeActivity#initialFocus"));
        final String uriString = bundle.getString(".messages.ComposeActivity#tempImageKey", null);
        final StoredFile imageFile = bundle.getParcelable(".messages.ComposeActivity#tempImageFilePath");
        tempImageFiles.put(uriString, imageFile);
    }

    /**
     * Narrows providers to the one entry matching the preset. It first matches object id against
     * provider id, copying the preset's organization into an entry that has none; failing that, it
     * uses containsThisRecipient. With no match the list stays whole for the user to pick from. A
     * one-entry list makes setupComposeFields show fixed recipient text.
     */
    private void selectPresetRecipient() {
        for (MessageRecipient providerInList : providers) {
            if (presetRecipient.getObjectId().equals(providerInList.getProviderID())) {
                if (providerInList.getOrganization() == null) {
                    providerInList.setOrganization(presetRecipient.getOrganization());
                }

                providers.clear();
                providers.add(providerInList);
                return;
            }
        }

        for (MessageRecipient providerInList : providers) {
            if (presetRecipient.containsThisRecipient(providerInList)) {
                providers.clear();
                providers.add(providerInList);
                return;
            }
        }
    }

    /**
     * Reopens whatever was active at save time. RegardingBox opens the topic picker only for
     * customer service, the only type that creates topicSelector.
     */
    private void focusInitialField() {
        switch (initialFocus) {
            case ProviderSelection:
                providerSelector.show(ComposeActivity.this, providerSelector.getView());
                break;
            case ViewerBox:
                // callOnClick runs the viewer label's click listener, which showViewers sets to
                // open the viewer dialog.
                viewersLabel.callOnClick();
                break;
            case SubjectBox:
                subjectEditText.requestFocus();
                break;
            case SubjectSelection:
                subjectSelector.show(ComposeActivity.this, subjectSelector.getView());
                break;
            case MessageBox:
                messageEditText.requestFocus();
                break;
            case RegardingBox:
                if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                    topicSelector.show(ComposeActivity.this, topicSelector.getView());
                }
                break;
            case Nothing:
                break;
        }
    }

    /**
     * Streams the request with attachments. It writes the same fields as populateSendRequest, then
     * each attachment as Base64 read through a 1023-byte scratch buffer together with its
     * extension and label, then the organization fields. sendMessage triggers it by handing this
     * activity to postDataStream.
     */
    @Override
    public void writeData(OutputStream outputStream) throws IOException {
        // Compose XML Doc
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2011_Service);
        writer.setWriter(new OutputStreamWriter(outputStream, "UTF-8"));

        writer.startUtf8Document();
        writer.startTag("SendMessageWithAttachments");

        populateSendRequest(writer);

        writer.startTag("Attachments");
        byte[] scratchBuffer = new byte[1023];
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            writer.startTag("Attachment");
            writer.startTag("Base64Data");
            writer.writeAttachment(getContentResolver(),
                    1023, scratchBuffer, attachment);
            writer.endTag("Base64Data");
            writer.writeTextElement("FileType", attachment.getExtension());
            // A blank label is replaced by the numbered default from getAttachmentLabel; for
            // example, the second image gets the image label with 2.
            String label = StringUtils.isNullOrWhiteSpace(attachment.getLabel()) ? getAttachmentLabel(i) : attachment.getLabel();
            writer.writeTextElement("Label", label);
            writer.endTag("Attachment");
        }
        writer.endTag("Attachments");
        writer.writeTextElement("IsExternal", Boolean.toString(organization.isExternal()));
        writer.writeTextElement("OrgID", organization.getOrganizationID());
        writer.endTag("SendMessageWithAttachments");

        writer.endDocument();
        // Flushes so that buffered output reaches the stream before the caller finishes with it.
        writer.flush();
    }

    /**
     * OK button of the label dialog: it stores the typed text on the current attachment. An empty
     * entry leaves the label blank, and the numbered default is used later.
     */
    private void saveAttachmentLabel(DialogInterface dialog, int which) {
        Attachment attachment = attachments.get(currentAttachmentIndex);
        attachment.setLabel(attachmentLabelEditText.getText().toString());
        dialog.dismiss();
    }

    /**
     * Prefills the label box with the current label, or clears it, and shows the numbered default
     * as a hint.
     */
    private void updateAttachmentLabel() {
        Attachment current = attachments.get(currentAttachmentIndex);
        String currentLabel = current.getLabel();
        if (StringUtils.isNullOrWhiteSpace(currentLabel)) {
            attachmentLabelEditText.setText("");
        } else {
            attachmentLabelEditText.setText(currentLabel);
        }
        attachmentLabelEditText.setHint(getAttachmentLabel(currentAttachmentIndex));
    }

    /**
     * Null shows the not-found message. Otherwise the new attachment takes over the old add slot,
     * and a new add slot is added only while the count is below the maximum. The attachment
     * becomes current, the strip scrolls to the end and the label dialog opens for it. The loading
     * state is cleared on both paths.
     */
    private void onAttachmentReady(@Nullable Attachment attachment) {
        if (attachment == null) {
            Snackbar.make(attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
        } else {
            // Now that we have an attachment, add it to the list
            attachments.add(attachment);

            updateAttachmentThumbnail(attachments.size() - 1);

            if (attachmentSettings.getMaxAttachments() > attachments.size()) {
                addAttachmentThumbnail();
            }

            currentAttachmentIndex = attachments.size() - 1;
            updateAttachmentDisplay();
            attachmentScrollView.post(this::scrollAttachmentsToEnd);

            updateAttachmentLabel();
            attachmentLabelDialog.setTitle(R.string.wp_attach_addlabeltitle);
            attachmentLabelDialog.show();
        }

        setAttachmentLoading(false);
    }

    /**
     * Capture options are offered only with a camera and when the matching media type is allowed.
     * For example, videos only with a camera gives VideoChooser and VideoTaker.
     */
    private void showChooser() {
        Set<FileChooserType> types = new HashSet<>();
        if (this.allowImages) {
            types.add(FileChooserType.ImageChooser);
            if (this.allowCapture) {
                types.add(FileChooserType.ImageTaker);
            }
        }
        if (this.allowVideos) {
            types.add(FileChooserType.VideoChooser);
            if (this.allowCapture) {
                types.add(FileChooserType.VideoTaker);
            }
        }
        FileUtil.showChooserForActivity(this, types);
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The request code is the chooser type value that onUserChoseType passed to
        // startActivityForResult. Codes that map to no type, and results other than OK, are
        // ignored.
        FileChooserType fileType = FileChooserType.fromValue(requestCode);
        if (fileType == null || resultCode != RESULT_OK) {
            return;
        }

        StoredFile provider = null;

        if (fileType == FileChooserType.ImageTaker || fileType == FileChooserType.VideoTaker) {
            // The capture location was saved in preferences before the camera was launched.
            String storedUriString = PreferenceStore.getString("imageUri", "");
            if (!TextUtil.isNullOrEmpty(storedUriString)) {
                provider = tempImageFiles.get(storedUriString);
                PreferenceStore.remove("imageUri");
            }
        } else {
            if (data != null) {
                Uri storedUri = data.getData();
                // The picked file (another app's content) is copied into the app's shared cache.
                provider = StoredFile.createFromUri(this, FileUtil.FileType.MYCHART_INTERNAL_CACHE_SHARED, storedUri);
            }
        }

        // Validation follows the requested type: image types go through validateImage and video
        // types through validateVideo, each of which shows its own alert on failure.
        if (provider != null && provider.exists()) {
            CropSource cropSource = new CropSource(this, provider);
            Attachment.AttachmentType attachmentType;
            boolean isValid;
            if (fileType == FileChooserType.ImageTaker || fileType == FileChooserType.ImageChooser) {
                attachmentType = Attachment.AttachmentType.IMAGE;
                isValid = validateImage(cropSource);
            } else {
                attachmentType = Attachment.AttachmentType.VIDEO;
                isValid = validateVideo(cropSource);
            }
            cropSource.setAttachmentType(attachmentType);
            if (!isValid) {
                // Attachment does not meet the requirements.
                return;
            }

            //Now, turn the filename into an attachment async
            if (DeviceUtil.isExternalStorageWritable()) {
                setAttachmentLoading(true);
                // A source without a local path is loaded through DeviceUtil first; one with a
                // path is turned into an Attachment on an AsyncTask. Both paths end in
                // onAttachmentReady.
                if (TextUtil.isNullOrEmpty(cropSource.getLocalPath())) {
                    loadAttachmentFile(cropSource);
                } else {
                    new AsyncTask<CropSource, Void, Attachment>() {
                        @Override
                        protected Attachment doInBackground(CropSource... cropSourceList) {
                            final CropSource source = cropSourceList[0];
                            return createAttachment(source);
                        }

                        @Override
                        protected void onPostExecute(Attachment result) {
                            onAttachmentReady(result);
                        }
                    }.execute(cropSource);
                }
            } else {
                Snackbar.make(attachmentScrollView, R.string.wp_generic_toast_extstoragenotavailable, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Replaces the selection with the dialog's list and redraws the names.
     */
    @Override
    public void onViewersSelected(ArrayList selectedRecipients) {
        selectedViewers = selectedRecipients;
        viewersLabel.setText(RecipientFormatter.formatNames(this, selectedRecipients));
    }

    private void onAttachmentButtonClicked(View view) {
        showChooser();
    }

    /**
     * Removes the current attachment and redraws thumbnails from its index through the old last
     * slot, so later items shift left and the freed last slot becomes the add slot. It then drops
     * the extra view when an add slot already existed. With a maximum of 3 and 2 attachments,
     * removing index 0 redraws slots 0 and 1 and removes view 2; with 3 of 3 the view count stays
     * 3.
     */
    private void removeAttachment() {
        attachments.remove(currentAttachmentIndex);
        for (int i = currentAttachmentIndex; i <= attachments.size(); i++) {
            updateAttachmentThumbnail(i);
        }
        if (attachments.size() + 1 < attachmentSettings.getMaxAttachments()) {
            attachmentListLayout.removeViewAt(attachments.size() + 1);
        }
        updateAttachmentDisplay();
    }

    /**
     * Falls back to the numbered default when the label is blank; it is used for thumbnail
     * descriptions and the options dialog title.
     */
    private String getAttachmentDisplayName(int index) {
        Attachment attachment = attachments.get(index);
        String displayName = attachment.getLabel();
        if (StringUtils.isNullOrWhiteSpace(displayName)) {
            displayName = getAttachmentLabel(index);
        }
        return displayName;
    }

    /**
     * Numbers attachments by type: count is 1 plus the earlier attachments of the same type. For
     * [IMAGE, VIDEO, IMAGE], index 2 gives image 2 and index 1 gives video 1. Any other type gives
     * "".
     */
    private String getAttachmentLabel(int index) {
        int count = 1;
        Attachment.AttachmentType type = attachments.get(index).getAttachmentType();
        for (int i = 0; i < index; i++) {
            Attachment.AttachmentType other = attachments.get(i).getAttachmentType();
            if (other == type) {
                count += 1;
            }
        }
        switch (type) {
            case IMAGE:
                return getString(R.string.wp_attach_image, count);
            case PDF:
                return getString(R.string.wp_attach_pdf, count);
            case VIDEO:
                return getString(R.string.wp_attach_video, count);
            default:
                return "";
        }
    }

    /**
     * A filled slot opens the options dialog titled with its display name; the add slot opens the
     * chooser.
     */
    private void onThumbnailClicked(ImageView thumbnail, View view) {
        int index = (Integer) thumbnail.getTag();

        if (index < attachments.size()) {
            currentAttachmentIndex = (Integer) thumbnail.getTag();
            String attachmentName = getAttachmentDisplayName(currentAttachmentIndex);
            attachmentOptionsDialog.setTitle(attachmentName);
            attachmentOptionsDialog.show();
        } else {
            showChooser();
        }
    }

    /**
     * Builds the options dialog, whose item positions 0, 1 and 2 are handled in
     * onAttachmentActionSelected, and the label dialog with a 30-character limit. Both are rebuilt
     * each time setupComposeFields runs.
     */
    private void setupAttachmentDialogs() {
        if (attachmentDialog == null) {
            attachmentDialog = AttachmentDialogFragment.newInstance(allowCapture, allowImages, allowVideos, false);
        }

        CharSequence[] pictureOptions = {
                getString(R.string.wp_attach_preview),
                getString(R.string.wp_attach_changelabel),
                getString(R.string.wp_attach_delete)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("temp"); // Will always change before displaying
        builder.setItems(pictureOptions, (dialog, which) -> onAttachmentActionSelected(dialog, which));
        attachmentOptionsDialog = builder.create();

        builder = new AlertDialog.Builder(this);
        attachmentLabelEditText = new EditText(this);
        String maxLengthLabel = Integer.toString(30);
        attachmentLabelEditText.setFilters(new InputFilter[]{
                new MaxLengthMessageFilter(this, 30,
                        getString(R.string.wp_attach_maxlabellength, maxLengthLabel)),
                new CharacterSetInputFilter(this)});
        builder.setView(attachmentLabelEditText);
        builder.setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> saveAttachmentLabel(dialog, which)
        );
        builder.setNegativeButton(R.string.wp_generic_cancel, (dialog, which) -> dismissDialog(dialog, which)
        );
        attachmentLabelDialog = builder.create();

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 0 opens a viewer for the file with the MIME type found from its extension, 1 opens the label
     * dialog with the change-label title, and 2 deletes the attachment.
     */
    private void onAttachmentActionSelected(DialogInterface dialog, int which) {
        Attachment attachment = attachments.get(currentAttachmentIndex);
        switch (which) {
            case 0:
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(TextUtil.normalize(attachment.getExtension()));
                AuditLogger.openFile(this, IntentFactory.createViewIntent(attachment.getUri(), mimeType), null, false, 0, CustomFeature.WPFeatureType.APP);
                break;
            case 1:
                updateAttachmentLabel();
                attachmentLabelDialog.setTitle(R.string.wp_attach_changelabeltitle);
                attachmentLabelDialog.show();
                break;
            case 2:
                removeAttachment();
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing its message only when showDialog
     * is true: recipient, topic, subject, empty message, whitespace, reply text, unchanged blurb.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean validateForm(boolean showDialog) {
        int length = messageEditText.getText().length();

        // A recipient is required only when a picker is shown, which excludes customer service and
        // single-recipient forms.
        if (messageType != Message.MessageType.kMessageTypeCustomerService
                && !singleRecipient
                && providerSelector.getSelectedIndex() < 0) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_recipient);
            }
            return false;
        }
        // Reads the current topic from the picker into selectedTopicIndex; with a single topic the
        // preset 0 remains.
        if (topicSelector != null) {
            selectedTopicIndex = topicSelector.getSelectedIndex();
        }
        if (messageType == Message.MessageType.kMessageTypeCustomerService && topics.size() > 0 && selectedTopicIndex < 0) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_choosetopic);
            }
            return false;
        }
        if (!customSubject && subjectSelector.getSelectedIndex() < 0) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_choosesubject);
            }
            return false;
        }
        if (customSubject && subjectEditText.getText().length() == 0) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_entersubject);
            }
            return false;
        }
        if (customSubject && StringUtils.isNullOrWhiteSpace(subjectEditText.getText())) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_entersubject);
            }
            return false;
        }
        // For non-replies originalMessageLength is 0 here, so this catches an empty editor.
        if (length == originalMessageLength & !isReply) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }
        if (StringUtils.isNullOrWhiteSpace(messageEditText.getText())) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        }
        // A reply shorter than its quote block means part of the quote was deleted.
        if (isReply && length < originalMessageLength) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }
        if (isReply && StringUtils.isNullOrWhiteSpace(messageEditText.getText().toString().substring(0, length - originalMessageLength + 1))) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        }
        // Rejects a test-result question whose text is the blurb untouched. For example, with a
        // 40-character blurb and no quote, an editor holding exactly that blurb fails.
        if (length == blurbLength + originalMessageLength && messageEditText.getText().toString().equals(addedBlurb + originalMessageBlock)) {
            if (showDialog) {
                showMessageResId(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_msg_compose;
    }

    /**
     * Reads the launch extras and starts one main data load (reply settings, recipients or
     * customer service settings), plus the viewer load when enabled. Each main load's callback
     * later calls onContentReady.
     */
    @Override
    public void onContentFailed() {
        Bundle extras = this.getIntent().getExtras();
        // With HAPPY_TOGETHER on, an h2g_org_id query parameter takes precedence over the
        // organization extra. With neither, a non-external organization is used.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            if (extras != null) {
                ArrayList<Parameter> parameters = extras.getParcelableArrayList("queryparameters");
                String h2gOrgId = "";
                String h2gOrgName = "";
                if (parameters != null) {
                    for (Parameter param : parameters) {
                        if ("h2g_org_id".equals(param.getName())) {
                            // Spaces in the id become plus signs and plus signs in the name become
                            // spaces; for example, id "a b" becomes "a+b" and name "North+Clinic"
                            // becomes "North Clinic".
                            h2gOrgId = param.getValue().replace(" ", "+");
                        } else if ("remoteOrgName".equals(param.getName())) {
                            h2gOrgName = param.getValue().replace("+", " ");
                        }
                    }
                }
                if (!StringUtils.isNullOrWhiteSpace(h2gOrgId)) {
                    organization = new OrganizationInfo(h2gOrgId, h2gOrgName, true);
                } else {
                    organization = extras.getParcelable("extras_msgOrganization");
                }
            }

            if (organization == null) {
                organization = new OrganizationInfo(false);
            }
        }

        // fromActivity 1 is the reply branch. Providers come from the extras and must be set
        // before buildOriginalMessageText reads providers.get(0).
        if (extras != null && extras.getInt("extras_fromActivity") == 1) {
            isReply = true;
            providers = extras.getParcelableArrayList("extras_providers");

            String originalSubject = extras.getString("extras_subject");
            if (TextUtil.isNullOrEmpty(originalSubject)) {
                originalSubject = getString(R.string.wp_messages_no_subject);
            }

            String replySubject;
            if (LocaleUtil.getCurrentPELocale().requiresEnglishMessages()) {
                Context engContext = createEnglishContext();
                replySubject = engContext.getString(R.string.wp_compose_replysubject);
            } else {
                replySubject = getString(R.string.wp_compose_replysubject);
            }

            // The prefix is added only once. For example, subject "Flu shot" with prefix P becomes
            // "P Flu shot", while a subject already starting with P stays unchanged, so repeated
            // replies do not stack prefixes.
            if (!originalSubject.startsWith(replySubject)) {
                subjectText = replySubject + " " + originalSubject;
            } else {
                subjectText = originalSubject;
            }

            parentMessageId = extras.getString("extras_original");
            originalMessageText = buildOriginalMessageText(extras);
            originalMessageType = Message.MessageType.getEnum(extras.getInt("extras_original_message_type"));
            originalAllowsAttachments = extras.getBoolean("extras_allow_attachments");
            String viewersUserWpr = extras.getString("extras_viewers_userwpr");
            String viewersPatientWpr = extras.getString("extras_viewers_patientwpr");
            // The earlier message's viewers are filtered with the user and patient values from the
            // extras. A non-empty result is kept by loadMessageViewers in place of the server
            // list.
            viewers = extras.getParcelableArrayList("extras_viewers");
            viewers = GetMessageViewersResponse.filterViewers(viewers, viewersUserWpr, viewersPatientWpr);
            loadReplySettings();
        } else if (extras != null && extras.getInt("extras_fromActivity") == 2) {
            isTestResultQuestion = true;
            providers = extras.getParcelableArrayList("extras_providers");
            subjectText = extras.getString("extras_subject");
            addedBlurb = extras.getString("extras_body");
            if (addedBlurb == null) {
                addedBlurb = "";
            }
            if (addedBlurb != null) {
                blurbLength = addedBlurb.length();
            } else {
                blurbLength = 0;
            }

            loadRecipients(true);
        } else if (extras != null && extras.getInt("extras_fromActivity") == 3) {
            isMedicalAdviceRequest = true;
            needsRecipientRefresh = true;
            providers = extras.getParcelableArrayList("extras_providers");
            if (providers != null && !providers.isEmpty()) {
                presetRecipient = providers.get(0);
                if (presetRecipient != null) {
                    presetRecipient.setOrganization(organization);
                }
            }
            loadRecipients(true);
        } else if (extras != null && extras.getInt("extras_fromActivity") == 4) {
            subjectText = extras.getString("extras_subject");
            loadRecipients(false);
        } else if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            if (extras != null) {
                encryptedMessageInfo = extras.getString("extras_encmsginfo", "");
            }
            loadCustomerServiceSettings();
        } else {
            loadRecipients(true);
        }

        // The viewer list loads alongside the main load and fills its row independently.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.MESSAGE_VIEWERS)) {
            loadMessageViewers();
        }

        shouldRefreshWebview = extras != null && extras.getBoolean("extras_msgShouldRefreshWebview");
        showExternalOrg();
    }

    /**
     * With HAPPY_TOGETHER, the settings come from an XML request naming the organization and the
     * parent message, and the response may also carry an external header. Otherwise they come from
     * an object request. Both paths apply the attachment settings, set dataLoaded and call
     * onContentReady.
     */
    private void loadReplySettings() {
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback() {
                @Override
                public void onError(MyChartError error) {
                    showErrorResponse(error, true);
                }

                @Override
                public void onResponse(Object o) {
                    String historyXml = (String) o;
                    MessageReplySettingsResponse repliesResponse = XmlUtils.parseFirstObject(historyXml, "GetMessageReplySettingsResponse", MessageReplySettingsResponse.class);
                    applyAttachmentSettings(repliesResponse.getAttachmentSettings());
                    if (organization != null && organization.isExternal() && !TextUtil.isNullOrEmpty(repliesResponse.getMessageHeader())) {
                        messageHeaderText.setText(repliesResponse.getMessageHeader());
                    }
                    dataLoaded = true;
                    onContentReady();
                }
            });
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
                task.postWithTimeout("getMessageReplySettings", buildReplySettingsRequest(organization, parentMessageId), WPUser.getProxyIndex());
            } catch (Exception e) {
                showErrorResponse(new MyChartError(e), true);
            }
        } else {
            CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback() {
                @Override
                public void onError(MyChartError error) {
                    showErrorResponse(error, true);
                }

                public void handleSettings(AttachmentSettings attachmentSettings) {
                    applyAttachmentSettings(attachmentSettings);
                    dataLoaded = true;
                    onContentReady();
                }

                @Override
                public void onResponse(Object o) {
                    handleSettings((AttachmentSettings) o);
                }
            });
            task.setShowProgress(false);
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            // Without H2G the settings come from an object request rather than the XML
            // request used above.
            task.getObjectWithTimeout("message/replySettings", null, AttachmentSettings.class, "AttachmentSettings", WPUser.getProxyIndex());
        }
    }

    /**
     * Request XML carries the external flag, the organization id and the id of the message being
     * replied to.
     */
    private static String buildReplySettingsRequest(OrganizationInfo organization, String parentMessageId) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
        writer.startUtf8Document();
        writer.startTag("GetMessageReplySettingsRequest");
        writer.writeTextElement("IsExternal", String.valueOf(organization.isExternal()));
        writer.writeTextElement("OrgID", organization.getOrganizationID());
        writer.writeTextElement("OriginalMessageID", parentMessageId);
        writer.endTag("GetMessageReplySettingsRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Decides attachmentsAllowed through gates in order, each of which ends with false: customer
     * service; a reply to a message that disallows attachments; a missing upload right for a
     * non-external organization; missing settings. What passes also needs writable storage, a
     * maximum above 0, and images or videos allowed. allowCapture follows whether the device has a
     * camera.
     */
    private void applyAttachmentSettings(@Nullable AttachmentSettings attachmentSettings) {
        attachmentsAllowed = true;
        if (messageType != null && messageType == Message.MessageType.kMessageTypeCustomerService) {
            attachmentsAllowed = false;
            return;
        }
        if (isReply && !originalAllowsAttachments) {
            attachmentsAllowed = false;
            return;
        }

        if (!organization.isExternal()) {
            boolean isEvisit = (originalMessageType == Message.MessageType.kMessageTypeEvisit);
            boolean hasUploadEvisitRight = MyChartPerson.hasSecurityPoint("IMAGEUPLOADEVISIT", WPUser.getSelectedPerson());
            boolean hasUploadRight = MyChartPerson.hasSecurityPoint("IMAGEUPLOAD", WPUser.getSelectedPerson());

            if (isEvisit ? !hasUploadEvisitRight : !hasUploadRight) {
                attachmentsAllowed = false;
                return;
            }
        }

        if (attachmentSettings == null) {
            attachmentsAllowed = false;
            return;
        }

        this.attachmentSettings = attachmentSettings;
        allowImages = this.attachmentSettings.allowsImages();
        allowVideos = this.attachmentSettings.allowsVideos();
        allowCapture =
                DeviceUtil.hasCamera(getApplicationContext());
        attachmentsAllowed = DeviceUtil.isExternalStorageWritable() && this.attachmentSettings.getMaxAttachments() > 0
                && (allowImages || allowVideos);
    }

    /**
     * Checks the extension, then the size, then the file signature: exempt sources pass, and
     * others must match a signature of an allowed image extension. On failure it shows an alert
     * naming the allowed list or the sizes and returns false. For example, a 6000000-byte photo
     * against a 5000000 maximum fails on size.
     */
    private boolean validateImage(CropSource source) {
        long fileSize = source.getFileSize();
        String fileExtension = source.getFileExtension();
        String errorMsg;

        if (!attachmentSettings.isImageExtensionAllowed(fileExtension)) {
            errorMsg = getString(R.string.wp_attach_wrongimageextension, fileExtension, joinWithSeparator(attachmentSettings.getImageExtensions()));
        } else if (fileSize > attachmentSettings.getMaxImageSize()) {
            errorMsg = getString(R.string.wp_attach_imagetoolarge, Long.toString(fileSize), Long.toString(attachmentSettings.getMaxImageSize()));
        } else {
            boolean hasValidSignature = FileSignatureChecker.isSignatureCheckExempt(source);
            if (!hasValidSignature) {
                hasValidSignature = FileSignatureChecker.matchesSignature(source, attachmentSettings.getImageExtensions());
            }

            if (hasValidSignature) {
                return true;
            }
            errorMsg = getString(R.string.wp_attach_wrongimagesignature, fileExtension, joinWithSeparator(attachmentSettings.getImageExtensions()));
        }

        if (!TextUtil.isNullOrEmpty(errorMsg)) {
            showAlert(errorMsg, "", false);
        }
        return false;
    }

    /**
     * Same three checks as validateImage, using the video extension list and the video size
     * maximum.
     */
    private boolean validateVideo(CropSource source) {
        long fileSize = source.getFileSize();
        String fileExtension = source.getFileExtension();
        String errorMsg;

        if (!attachmentSettings.isVideoExtensionAllowed(fileExtension)) {
            errorMsg = getString(R.string.wp_attach_wrongvideoextension, fileExtension, joinWithSeparator(attachmentSettings.getVideoExtensions()));
        } else if (fileSize > attachmentSettings.getMaxVideoSize()) {
            errorMsg = getString(R.string.wp_attach_videotoolarge, Long.toString(fileSize), Long.toString(attachmentSettings.getMaxVideoSize()));
        } else {
            boolean hasValidSignature = FileSignatureChecker.isSignatureCheckExempt(source);
            if (!hasValidSignature) {
                hasValidSignature = FileSignatureChecker.matchesSignature(source, attachmentSettings.getVideoExtensions());
            }

            if (hasValidSignature) {
                return true;
            }
            errorMsg = getString(R.string.wp_attach_wrongvideosignature, fileExtension, joinWithSeparator(attachmentSettings.getVideoExtensions()));
        }

        if (!TextUtil.isNullOrEmpty(errorMsg)) {
            showAlert(errorMsg, "", false);
        }
        return false;
    }

    /**
     * Allowed extensions as an array for the chooser intent built in onUserChoseType.
     */
    private String[] getImageExtensions() {
        return (String[]) attachmentSettings.getImageExtensions().toArray(new String[0]);
    }

    private String[] getVideoExtensions() {
        return (String[]) attachmentSettings.getVideoExtensions().toArray(new String[0]);
    }

    /**
     * Loads the viewers and their settings. A non-empty viewer list from a reply is kept, every
     * available viewer starts selected, and an error hides the viewer row.
     */
    private void loadMessageViewers() {
        MessageService.getMessageViewers(getMessageTypeToken(messageType), new MessageService.ViewersCallback() {
            @Override
            public void onError(MyChartError error) {
                if (viewerParentView != null) {
                    viewerParentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onViewersLoaded(GetMessageViewersResponse response) {
                if (viewers.isEmpty()) {
                    viewers = response.getViewers();
                }
                messageViewerSetting = response.getMessageViewerSetting();
                confidentialitySetting = response.getConfidentialitySetting();
                viewerUserWpr = response.getUserWpr();
                viewerPatientWpr = response.getPatientWpr();
                availableRecipients = new ArrayList<>(ViewerListBuilder.getAvailableViewers(
                        ComposeActivity.this,
                        viewers,
                        messageViewerSetting,
                        confidentialitySetting,
                        viewerUserWpr,
                        viewerPatientWpr
                ));
                selectedViewers = new ArrayList<>(availableRecipients);
                showViewers();
            }
        }, organization);
    }

    /**
     * Customer service sends the fixed token "24"; every other type sends an empty token.
     */
    private static String getMessageTypeToken(Message.MessageType messageType) {
        if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            return "24";
        }
        return "";
    }

    /**
     * Copies the current configuration with an English locale, used where the locale requires
     * English messages so that the quote template and reply prefix come out in English.
     */
    private Context createEnglishContext() {
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        return createConfigurationContext(configuration);
    }

    /**
     * A reply always gets "-1" whatever its type; otherwise customer service gets "14" and
     * everything else "11". populateSendRequest compares against "14" to drop the recipient and
     * add the topic fields.
     */
    private static String getMessageTypeCode(Message.MessageType messageType, boolean reply) {
        if (reply) {
            return "-1";
        }
        if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            return "14";
        }

        return "11";
    }

    /**
     * Writes the message fields shared by both send paths; the caller adds the organization fields
     * and, for attachments, the attachment list.
     */
    private void populateSendRequest(XmlWriter writer) {
        String requestType = getMessageTypeCode(this.messageType, this.isReply);
        String body = messageEditText.getText().toString();
        String subject;
        String subjectId;

        // When acting in a proxy context and login is not suppressed, a notice naming the user and
        // the patient is put ahead of the body, followed by a blank line.
        if (WPUser.getCurrentUserOrNew().hasProxyContext() && !WebServer.getCurrent().isSuppressLogin()) {
            String preamble = getString(R.string.wp_compose_messagesentbyproxynotice, WPUser.getCurrentUser().getFullname(), PatientRefusalUtil.getPreferredName(WPUser.getSelectedPatient()));
            body = preamble + "\n\n" + body;
        }

        // Subject name and id come from the same selected index, which validateForm has checked is
        // not negative before any send.
        if (customSubject) {
            subjectId = "";
            subject = subjectEditText.getText().toString();
        } else {
            subject = subjects.get(subjectSelector.getSelectedIndex()).getName();
            subjectId = Long.toString(subjects.get(subjectSelector.getSelectedIndex()).getId());
        }

        String recipientId;
        if (requestType.equals("14")) {
            // Customer service requests have no provider to choose from.
            recipientId = "";
        } else {
            // A single recipient is providers.get(0); otherwise the picker's index points into the
            // combined provider list.
            if (singleRecipient) {
                recipientId = providers.get(0).getObjectId();
            } else { //Otherwise use the selected provider id
                recipientId = providers.get(providerSelector.getSelectedIndex()).getObjectId();
            }
        }
        writer.writeTextElement("To", recipientId);
        writer.writeTextElement("ReplyTo", "");
        writer.writeTextElement("Subject", subject);
        writer.writeTextElement("Body", body);
        writer.writeTextElement("MessageType", requestType);
        writer.writeTextElement("ParentMessageID", parentMessageId);
        writer.writeTextElement("Confidential", "");
        writer.writeTextElement("Viewers", ViewerListBuilder.buildViewersValue(selectedViewers, viewers, viewerUserWpr, viewerPatientWpr));
        writer.writeTextElement("SubjectID", subjectId);
        if (requestType.equals("14")) {
            if (topicSelector != null) {
                selectedTopicIndex = topicSelector.getSelectedIndex();
            }

            // TopicID is written only when topics exist, and the index must then be at least 0,
            // which validateForm already required.
            if (topics.size() > 0) {
                if (selectedTopicIndex < 0) {
                    // Should not happen since we checked validateForm() earlier.
                    throw new IllegalArgumentException("No selected topic.");
                }
                writer.writeTextElement("TopicID", topics.get(selectedTopicIndex).getId());
            }

            if (!StringUtils.isNullOrWhiteSpace(encryptedMessageInfo)) {
                // set the encrypted message info to be the same as what was sent in the request for topics.
                writer.writeTextElement("EncMsgInfo", encryptedMessageInfo);
            }
        }
    }

    /**
     * With attachments, the request is streamed through writeData as sendMessageWithAttachments;
     * without them, SendMessage XML is built in memory. A normalized response containing ">true</"
     * counts as success: a confirmation is shown, and dismissing it broadcasts the sent action and
     * finishes.
     */
    private void sendMessage() {
        if (!validateForm(true)) {
            return;
        }
        CustomAsyncTask task = new CustomAsyncTask(this, getString(R.string.wp_compose_sending), new ResponseCallback() {
            @Override
            public void onError(MyChartError error) {
                if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.CustomerServiceRequest,
                            AuditUtil.CommandActionType.Put, "failed sending a message"));
                } else {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MedicalAdviceRequest,
                            AuditUtil.CommandActionType.Put, "failed sending a message"));
                }
                // A failed reply disables further sends; sendFailed is true here for a transport
                // error, so the generic error text is shown.
                if (isReply) {
                    sendEnabled = false;
                }
                sendFailed = true;
                showSendErrorDialog();
            }

            @Override
            public void onResponse(Object o) {
                String response = (String) o;
                if (TextUtil.normalize(response).contains(">true</")) {
                    AlertDialogHelper.showAlertDialog(ComposeActivity.this, R.string.wp_compose_title_messagesent,
                            R.string.wp_compose_alert_messagesent, R.string.wp_compose_alert_messagesent_ok,
                            new AlertDialogHelper.AlertDialogListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    BroadcastManager.sendBroadcastAction(ComposeActivity.this,
                                            "epic.mychart.android.library.broadcast.ComposeActivity#ACTION_USER_SENT_MESSAGE");
                                    ComposeActivity.this.finish();
                                }
                            });
                    return;
                }
                if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.CustomerServiceRequest,
                            AuditUtil.CommandActionType.Put, "failed sending a message"));
                } else {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MedicalAdviceRequest,
                            AuditUtil.CommandActionType.Put, "failed sending a message"));
                }
                if (isReply) {
                    sendEnabled = false;
                }
                // The server answered without success, so sendFailed stays false and a reply gets
                // the no-reply dialog that disables reply in the caller.
                sendFailed = false;
                showSendErrorDialog();
            }
        });
        if (attachments.size() > 0) {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.postDataStream("sendMessageWithAttachments", this, WPUser.getProxyIndex());
            return;
        }
        try {
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2010_Service);
            writer.startUtf8Document();
            writer.startTag("SendMessage");
            populateSendRequest(writer);
            writer.writeTextElement("IsExternal", Boolean.toString(organization.isExternal()));
            writer.writeTextElement("OrgID", organization.getOrganizationID());
            writer.endTag("SendMessage");
            writer.endDocument();
            task.postWithTimeout("SendMessage", writer.toString(), WPUser.getProxyIndex());
        } catch (Exception e) {
            // A failure while building the XML is treated like a transport error.
            if (isReply) {
                sendEnabled = false;
            }
            sendFailed = true;
            showSendErrorDialog();
        }
    }

    @Override
    protected boolean hasCachedContent() {
        return screenReady;
    }

    @Override
    protected boolean isDataAvailable() {
        return dataLoaded;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    /**
     * Asks for the web view refresh before the activity closes, when the launch requested it.
     */
    @Override
    public void finish() {
        if (shouldRefreshWebview) {
            WebViewUtil.requestRefresh(this);
        }
        super.finish();
    }

    /**
     * Inflates the send menu only when its item is not already present, so repeated calls do not
     * add it twice.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (menu.findItem(R.id.ComposeMenu_Send) == null) {
            inflater.inflate(R.menu.wp_compose, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tapping send before the data has loaded, or after a failed reply, shows the error dialog
     * instead of sending.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ComposeMenu_Send) {
            if (!dataLoaded || !sendEnabled) {
                showSendErrorDialog();
            } else {
                sendMessage();
            }
            return true;//don't pass event to default handler
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the user's text without the quote. For example, "Hi" above a 12-character block
     * gives length 14 and messageLength 2; for a reply the first 4 characters are "Hi\n\n", which
     * end with two newlines, so "Hi" is returned. Without a quote the whole text is returned, and
     * an empty editor gives "".
     */
    private String getDraftMessage() {
        String message = "";
        if (messageEditText != null) {
            message = messageEditText.getText().toString();
            int messageLength = message.length() - originalMessageLength;
            if ((messageLength > 0) && (messageLength <= message.length())) {
                if (isReply) {
                    //for reply, account for the blank spaces that will be added on to the added blurb later
                    if ((messageLength + 2) > message.length()) {
                        return "";
                    }
                    message = message.substring(0, messageLength + 2);
                    if (message.endsWith("\n\n")) {
                        return message.substring(0, messageLength);
                    }
                    return message.substring(0, messageLength + 1);
                }
                return message.substring(0, messageLength);
            }
        }
        return "";
    }

    /**
     * Registers an enabled back callback that writes an audit entry matching the current message
     * type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adds custom back press callback using OnBackPressedCallback
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Message.MessageType messageType = ComposeActivity.this.messageType;
                if (messageType == Message.MessageType.kMessageTypeReply) {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.Messaging,
                            AuditUtil.CommandActionType.Get, "reply-cancel"));
                } else if (messageType == Message.MessageType.kMessageTypeMedicalAdvice) {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MedicalAdviceRequest,
                            AuditUtil.CommandActionType.Get, "Cancel med advice request"));
                } else if (messageType == Message.MessageType.kMessageTypeCustomerService) {
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.CustomerServiceRequest,
                            AuditUtil.CommandActionType.Get, "Cancel customer service request"));
                }
            }

        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Dismisses the dialogs so their windows are not left attached to a destroyed activity.
     * Temporary files are cleared only when finishing, so a capture file survives recreation.
     */
    @Override
    protected void onDestroy() {
        if (attachmentLabelDialog != null) {
            attachmentLabelDialog.dismiss();
        }
        if (attachmentOptionsDialog != null) {
            attachmentOptionsDialog.dismiss();
        }

        if (isFinishing()) {
            FileUtil.clearTemporaryFiles(this);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // We need to update the attachment arrow display, but we have to wait until after the view has been resized
        attachmentScrollView.postDelayed(this::updateAttachmentArrows, 100);
    }

    /**
     * Forwards the permission result to FileUtil only when a user context exists for the current
     * server and user; otherwise the result is dropped.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // User response to device permission request
        UserContext context = ContextProvider.getInstance().getUserContext(WebServer.getCurrent(), WPUser.getCurrentUser());
        if (context != null) {
            FileUtil.onActivityPermissionResult(requestCode, permissions, grantResults, this, context);
        }
    }

    /**
     * Called when the user cancels the file type selection.
     */
    @Override
    public void onUserCanceledTypeSelection() {
        // no-op
    }

    /**
     * Builds a chooser or capture intent for the chosen type. Capture writes into a new temporary
     * URI, jpg for photos and mp4 for video. The request code is type.getValue() so that
     * onPostLoginActivityResult can map it back. A null intent, or a launch that throws, shows a
     * toast.
     */
    @Override
    public void onUserChoseType(FileChooserType type) {
        Intent intent = null;
        if (type == null) {
            return;
        }

        switch (type) {
            case ImageChooser:
                String[] imageFileTypes = getImageExtensions();
                intent = FileUtil.createImageChooserIntent(imageFileTypes);
                break;
            case VideoChooser:
                String[] videoFileTypes = getVideoExtensions();
                intent = FileUtil.createVideoChooserIntent(videoFileTypes);
                break;
            case ImageTaker:
                Uri picUri = createTempImageUri("jpg");
                if (picUri != null) {
                    intent = FileUtil.createImageCaptureIntent(picUri);
                }
                break;
            case VideoTaker:
                Uri videoUri = createTempImageUri("mp4");
                if (videoUri != null) {
                    intent = FileUtil.createVideoCaptureIntent(videoUri);
                }
                break;
            default:
                break;
        }

        try {
            if (intent != null) {
                startActivityForResult(intent, type.getValue());
            } else {
                Toast.makeText(this, com.brivitra.patientengagement.core.R.string.wp_core_filechooser_attachmenterror, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // No media found to handle this request
            Toast.makeText(this, com.brivitra.patientengagement.core.R.string.wp_core_filechooser_attachmenterror, Toast.LENGTH_SHORT).show();
        }
    }
}
