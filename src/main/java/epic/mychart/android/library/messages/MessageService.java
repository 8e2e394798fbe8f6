/*
 * Builds the XML requests for the messaging web services, posts them through CustomAsyncTask and
 * hands the parsed replies to small callback interfaces, and also turns link markup in message
 * text into clickable spans. Most requests pick between a 2017-era path (XML body built by a
 * private build*Xml helper, posted with a namespace) and a legacy get call, chosen by
 * WPUser.hasFeatureBit or AuditLogger.isH2GActionsEnabled. Each callback is invoked on success, on
 * a web service error, or with a wrapped exception when building or posting throws. Deletion runs
 * from confirmDeleteMessage through a confirmation dialog to delete and sendDeleteRequest. Link
 * text flows linkify, linkifyText, replaceLinks, then processAnchorLink or processPlainLink, all
 * sharing the regex from getLinkPattern and its group indices.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.CommunityLinkResult;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.utilities.XmlWritable;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class that abstracts out the Message service.  No instance of this class is necessary.
 */
public final class MessageService {

    ///
    /// Callbacks
    ///

    /**
     * A callback interface that is called when a message list request's loading has concluded.
     */
    public interface MessageListCallback {
        /**
         * errors and futureActionResults come from the GetMessageListResponse on the
         * HAPPY_TOGETHER path and are passed as null on the legacy path, so implementations must
         * accept null lists.
         */
        void onMessagesLoaded(ParsedResultList<Message> messages, List<LoadMoreMessagesError> errors, List<ActionResult> futureActionResults);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when a delete message request's loading has concluded.
     */
    public interface DeleteCallback {
        void onSuccess(String xml);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when a viewers request's loading has concluded.
     */
    public interface ViewersCallback {
        void onViewersLoaded(GetMessageViewersResponse response);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when a medical advice request's loading has concluded.
     */
    public interface MedicalAdviceCallback {
        /**
         * categoryIdLabel is the response label on the H2G actions path and null on the legacy
         * path.
         */
        void onRecipientsLoaded(MessageSettings messageSettings, String categoryIdLabel);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when the recipients for a new message have loaded.
     */
    public interface RecipientsCallback {
        /**
         * messageHeader carries the categoryIdLabel from getMedicalAdviceRecipients, so it is null
         * when the legacy recipients request was used.
         */
        void onSuccess(MessageRecipientsResult recipientsResult, String messageHeader);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when a check reply request's loading has concluded.
     */
    public interface CheckReplyCallback {
        /**
         * onSuccess is chosen when the normalized reply contains a status of 1; any other parsed
         * reply goes to onFailure with the same raw XML.
         */
        void onSuccess(String xml);
        void onFailure(String xml);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when an attachments request's loading has concluded.
     */
    public interface AttachmentsCallback {
        void onAttachmentsLoaded(List<Attachment> attachments);
        void onError(MyChartError error);
    }

    /**
     * A callback interface that is called when a message detail request's loading has concluded.
     */
    public interface MessageDetailCallback {
        void onMessageLoaded(Message message);
        void onError(MyChartError error);
    }

    ///
    /// Enums
    ///

    /**
     * An enumeration of folders that can be viewed.
     */
    public enum MessageFolder {
        /**
         * Each constant carries the number written into the MessageFolder element of the list and
         * detail requests, e.g. INBOX is sent as "1".
         */
        UNKNOWN(-1),
        INBOX(1),
        SENT(2),
        NO_LIST(-2);

        private int _value;

        MessageFolder(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Scans the constants linearly and falls back to UNKNOWN for any value without a match,
         * e.g. getEnum(3) returns UNKNOWN while getEnum(-2) returns NO_LIST.
         */
        public static MessageFolder getEnum(int val) {
            for (MessageFolder value : MessageFolder.values()) {
                if (value.getValue() == val) {
                    return value;
                }
            }

            return UNKNOWN;
        }
    }

    ///
    /// Interfaces
    ///

    /**
     * An interface for listening to and reporting on message actions for an activity to handle.
     */
    public interface MessageActionListener {
        /**
         * Called when the view for the message is tapped.
         * @param message The message associated with view
         * @param v the view
         */
        void onViewAction(Message message, View v);

        /**
         * Reports the outcome of a dialog shown for a message together with the ActionResult it
         * produced.
         */
        void onDialogAction(Message message, ActionResult result);
    }

    /**
     * An interface for listening to and reporting on delete actions for an activity to handle.
     */
    public interface DeleteActionListener {
        /**
         * actionHandler is the ActionResult tied to the delete, passed along with the folder the
         * message was shown in.
         */
        void onDeleteRequested(Message message, MessageFolder messageFolder, ActionResult actionHandler);
    }

    /**
     * A callback interface for link clicks.
     */
    public interface LinkClickListener {
        void onLinkClick(String url);
    }

    /**
     * Prevent instantiation of this utility class
     */
    private MessageService() { }

    /**
     * Deletes the given message on the server.
     *
     * @param messageToDelete
     *            The message to delete.
     */
    static void delete(final Message messageToDelete,
                       final DeleteCallback callback) {
        // Sends the delete at once with no confirmation; confirmDeleteMessage is the path that
        // shows the dialog first and only then calls here.
        sendDeleteRequest(messageToDelete, callback);
    }

    ///
    /// Requests
    ///

    /**
     * Retrieves a list of {@link Message} objects for the given folder.
     * @param nextMessage
     *          the id of the next message to load, used by the legacy endpoint
     * @param activeProxies
     *          the loading trackers of the organizations to load messages for
     */
    static AsyncTask getMessageList(final String nextMessage, List<IncrementalLoadingTracker> activeProxies, final MessageFolder folder, final MessageListCallback callback)
    {
        // Only the legacy branch reads this id; the HAPPY_TOGETHER branch takes its paging
        // position from each tracker's NextItemID instead.
        String nextIdForRequest = nextMessage;
        // The feature bit picks the request style; activeProxies and folder are used only in this
        // branch, while nextMessage is used only in the legacy one.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            // We're using the new Happy Together endpoint
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<CommunityLinkResult>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    if(callback != null) {
                        callback.onError(error);
                    }
                }
                @Override
                public void onWebServiceComplete(CommunityLinkResult result) {
                    // The reply arrives wrapped in a CommunityLinkResult because setResultType is
                    // set below, so the list XML is read from result.getXml().
                    MessageListResponse response = XmlUtils.parseFirstObject(result.getXml(), "GetMessageListResponse", MessageListResponse.class);

                    if (callback != null) {
                        // Prepare the Metadata.
                        HashMap<String, String> metadata = new HashMap<>();
                        // Stores the string form of the response's load-more flag under
                        // KEY_LOAD_MORE_FOR_ALL_ORGS so callers can read it from the result list's
                        // key-value map.
                        metadata.put(KEY_LOAD_MORE_FOR_ALL_ORGS, response.getLoadMoreForAllOrgs().toString());

                        // Set metadata.
                        ParsedResultList<Message> messagesResultList = new ParsedResultList<>();
                        messagesResultList.getKeyValueMap().putAll(metadata);
                        // The cast assumes the response holds its messages in an ArrayList.
                        messagesResultList.getItems().addAll((ArrayList<Message>) response.getMessages());

                        // Finish off load, and pass information back to the callback.
                        callback.onMessagesLoaded(messagesResultList, response.getExtras(), response.getActionResults());
                    }
                }
            });
            // The namespace and result type are set before posting because they decide how the
            // request is sent and how the reply is parsed.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            try {
                // showExternal is always true on this path, so the request asks for messages from
                // external organizations as well.
                String input = MessageService.buildMessageListXml(activeProxies, true, folder);
                task.setResultType(CommunityLinkResult.class);
                // A failure while building or posting is caught and reported through onError; the
                // task is still returned to the caller.
                task.postWithTimeout("messages/getInboxMessageList", input, WPUser.getProxyIndex());
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(new MyChartError(e));
                }
            }
            return task;
        } else {
            // We're using the legacy endpoint
            if (TextUtil.isNullOrEmpty(nextIdForRequest))
                nextIdForRequest = "-1";
            // A null or empty nextMessage was replaced by "-1" just above, so the legacy inboxList
            // call always gets an id argument.
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<ParsedResultList<Message>>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    if(null !=callback) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onWebServiceComplete(ParsedResultList<Message> parsedResult) {
                    List<LoadMoreMessagesError> errorList = null;      // legacy does not return errors
                    List<ActionResult> actionResultList = null;        // legacy does not perform actions
                    if (callback != null) {
                        // Finish off load, and pass information back to the callback.
                        callback.onMessagesLoaded(parsedResult, errorList, actionResultList);
                    }
                }
            });
            // The legacy service returns Message elements that CustomAsyncTask parses into the
            // ParsedResultList passed to onWebServiceComplete.
            task.getList("inboxList", new String[]{ nextIdForRequest }, Message.class, "Message");
            return task;
        }
    }
    /**
     * Retrieves the list of providers to be used when sending a message of
     * "Medical Advice".
     * @param parent
     *        The MyChartActivity the request runs in
     * @param organization
     *        The organization to request recipients for
     * @param callback
     *        A callback function for the caller to be notified of success/failure of the request
     */
    public static void getMedicalAdviceRecipients(MyChartActivity parent, final OrganizationInfo organization, final MedicalAdviceCallback callback) {
        // With H2G actions the request is an organization-scoped POST in the 2019 namespace;
        // otherwise a parameterless legacy get is used and the organization argument is not read.
        if (AuditLogger.isH2GActionsEnabled()) {
            CustomAsyncTask task = new CustomAsyncTask(parent, new XmlWritable<String>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    if(null != callback) {
                        callback.onError(error);
                    }
                }
                @Override
                public void onWebServiceComplete(String xml) {
                    // When no GetMedicalAdviceRecipientsResponse element is parsed, the response
                    // is null and neither callback method is invoked.
                    MedicalAdviceRecipientsResponse response =
                            XmlUtils.parseFirstObject(xml,
                                                      "GetMedicalAdviceRecipientsResponse",
                                                      MedicalAdviceRecipientsResponse.class);
                    if(response != null) {
                        if (callback != null) {
                            callback.onRecipientsLoaded(response.getSettings(), response.getLabel());
                        }
                    }
                }
            });
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
                // Exceptions from building or posting are turned into a MyChartError for the
                // callback; parent is used only by this branch's task.
                task.postWithTimeout("getMedicalAdviceRecipients", buildMedicalAdviceRecipientsXml(organization), WPUser.getProxyIndex());
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(new MyChartError(e));
                }
            }
        }
        else {
            // This task is built without the parent activity, unlike the H2G branch.
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<MessageSettings>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    if(null != callback) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onWebServiceComplete(MessageSettings settings) {
                    if (callback != null) {
                        callback.onRecipientsLoaded(settings, null);
                    }
                }
            });
            // The null argument means no request parameters; the reply is parsed as a
            // MedicalAdviceSettings object.
            task.getObjectWithTimeout("medicalAdviceRecipients", null,
                    MessageSettings.class, "MedicalAdviceSettings", WPUser.getProxyIndex());
        }
    }
    /**
     * Retrieves the recipients, subjects and attachment settings for a new message, through the
     * medical advice recipients request; its category label is passed on as the message header.
     */
    static void getRecipients(MyChartActivity parent, final OrganizationInfo organization, final RecipientsCallback callback) {
        // Adapts MedicalAdviceCallback to RecipientsCallback; the given callback is invoked
        // without a null check, so it must not be null.
        getMedicalAdviceRecipients(parent, organization, new MedicalAdviceCallback() {
            @Override
            public void onRecipientsLoaded(MessageSettings messageSettings, String categoryIdLabel) {
                callback.onSuccess(messageSettings, categoryIdLabel);
            }

            @Override
            public void onError(MyChartError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Unlike the other requests, this one sets no namespace on the task and calls callback without
     * null checks, so callback must be non-null.
     */
    private static void sendDeleteRequest(final Message messageToDelete, final DeleteCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<String>() {
            @Override
            public void onWebServiceError(MyChartError error) {
                callback.onError(error);
            }

            @Override
            public void onWebServiceComplete(String xml) {
                callback.onSuccess(xml);
            }
        });

        try {
            // buildDeleteMessageXml reads message.getOrganization(), so the message must have an
            // organization; any exception becomes an onError call.
            task.postWithTimeout("deleteMessages", buildDeleteMessageXml(messageToDelete), WPUser.getProxyIndex());
        } catch (Exception e) {
            callback.onError(new MyChartError(e));
        }
    }

    /**
     * Retrieves the viewers of a particular message.
     * @param messageId
     *          the id of the message to get viewers for
     * @param viewersCallback
     *          an async response handler for the request
     */
    static void getMessageViewers(final String messageId, final ViewersCallback viewersCallback, OrganizationInfo organizationInfo)
    {
        // The parsed response is passed to onViewersLoaded as is, with no null check.
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<String>() {
            @Override
            public void onWebServiceError(MyChartError error) {
                if(null != viewersCallback) {
                    viewersCallback.onError(error);
                }
            }
            @Override
            public void onWebServiceComplete(String xml) {
                GetMessageViewersResponse response = XmlUtils.parseFirstObject(xml,
                                                                               "GetMessageViewersResponse",
                                                                               GetMessageViewersResponse.class);

                if (viewersCallback != null) {
                    viewersCallback.onViewersLoaded(response);
                }
            }
        });

        // The namespace set here matches the one used by buildGetViewersXml.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try {
            task.postWithTimeout("messages/getViewers", buildGetViewersXml(messageId, organizationInfo), WPUser.getProxyIndex());
        } catch (Exception e) {
            if (viewersCallback != null) {
                viewersCallback.onError(new MyChartError(e));
            }
        }
    }

    /**
     * Asks the server whether a reply to the message is allowed and sorts the answer into success
     * or failure by its status value.
     */
    static void checkMessageReply(final String messageId, final OrganizationInfo organizationInfo, final CheckReplyCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<String>() {
            @Override
            public void onWebServiceError(MyChartError error) {
                if(callback != null) {
                    callback.onError(error);
                }
            }
            // String.contains is an exact, case-sensitive search, so the status test depends on
            // the form TextUtil.normalizeXml produces.
            @Override
            public void onWebServiceComplete(String xml) {
                // Normalize the xmls string and look for a 1
                if (TextUtil.normalizeXml(xml).contains(">1</status>")) {
                    if (callback != null)
                        callback.onSuccess(xml);
                }
                else {
                    if (callback != null)
                        callback.onFailure(xml);
                }
            }
        });

        // This call uses the 2015 namespace, matching the writer in buildCheckReplyXml.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try {
            task.postWithTimeout("message/checkReply", buildCheckReplyXml(messageId, organizationInfo), WPUser.getProxyIndex());
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(new MyChartError(e));
            }
        }
    }


    /**
     * Fetches the attachments of one message; an empty attachment list is treated as an error
     * rather than a success.
     */
    static void getMessageAttachments(String messageId, String orgId, boolean isExternal, final AttachmentsCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<String>() {
            @Override
            public void onWebServiceError(MyChartError error) {
                if(callback != null) {
                    callback.onError(error);
                }
            }


            @Override
            public void onWebServiceComplete(String xml) {
                if(callback != null) {
                    // Parsing happens only when a callback exists, so with a null callback the
                    // reply is ignored.
                    List<Attachment> attachments = XmlUtils.parseObject(xml, "Attachment", Attachment.class).getItems();

                    if (attachments.size() > 0) {
                        callback.onAttachmentsLoaded(attachments);
                    } else {
                        // The MyChartError is built with no arguments, so this failure carries no
                        // server or exception detail.
                        callback.onError(new MyChartError());
                    }
                }
            }
        });

        try {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            task.postWithTimeout("messages/getMessageAttachments", buildAttachmentsXml(messageId, orgId, isExternal), WPUser.getProxyIndex());
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(new MyChartError(e));
            }
        }
    }

    /**
     * On the HAPPY_TOGETHER path all arguments go into the request body; the legacy path sends
     * only messageId, and the remaining arguments are not read.
     */
    static void getMessageDetail(String messageId, String orgId, boolean isExternal, boolean isMessageIdEncrypted, MessageFolder folder, final MessageDetailCallback callback) {
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)) {
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<CommunityLinkResult>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    if(null != callback) {
                        callback.onError(error);
                    }
                }
                @Override
                public void onWebServiceComplete(CommunityLinkResult result) {
                    // The detail is read from the CommunityLinkResult XML as the first
                    // MessageDetail element.
                    Message message = XmlUtils.parseFirstObject(result.getXml(), "MessageDetail", Message.class);
                    if(callback != null) {
                        callback.onMessageLoaded(message);
                    }
                }
            });
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setResultType(CommunityLinkResult.class);
                task.postWithTimeout("messages/messageDetail", buildMessageDetailXml(messageId, orgId, isExternal, isMessageIdEncrypted, folder), WPUser.getProxyIndex());
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(new MyChartError(e));
                }
            }
        } else {
            // The legacy task parses a Message directly from the MessageDetail element of the
            // reply.
            CustomAsyncTask task = new CustomAsyncTask(new XmlWritable<Message>() {
                @Override
                public void onWebServiceError(MyChartError error) {
                    if(null != callback) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onWebServiceComplete(Message message) {
                    if(callback != null) {
                        callback.onMessageLoaded(message);
                    }
                }
            });

            // getObject is used here without a timeout or proxy index, unlike the HAPPY_TOGETHER
            // branch.
            task.getObject("messageDetail", new String[] {messageId}, Message.class, "MessageDetail");
        }
    }

    /**
     * Checks that we have INBOX/OUTBOX security points and that we have sent message in the feature bit.
     */
    static boolean hasMessagingAccess() {
        // All three checks must pass; the security points are tested against the currently
        // selected person.
        return MyChartPerson.hasSecurityPoint("INBOX", WPUser.getSelectedPerson()) &&
               MyChartPerson.hasSecurityPoint("OUTBOX", WPUser.getSelectedPerson()) &&
               WPUser.hasFeatureBit(EpicServicesAvailable2018.SENT_MESSAGES);
    }

    /**
     * Each build*Xml helper writes a UTF-8 document whose namespace matches the task that posts
     * it, and returns the text.
     */
    private static String buildCheckReplyXml(String messageId, OrganizationInfo organizationInfo) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        writer.startUtf8Document();
        writer.startTag("CheckMessageReplyRequest");
        writer.writeTextElement("MessageID", messageId);
        // The id is always declared unencrypted for this request.
        writer.writeTextElement("IsMessageIDEncrypted", Boolean.toString(false));
        writer.writeTextElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        writer.writeTextElement("OrgID", organizationInfo.getOrganizationID());
        writer.endTag("CheckMessageReplyRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * isExternal is written as "true" or "false" by String.valueOf.
     */
    private static String buildAttachmentsXml(String messageId, String orgId, boolean isExternal) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startTag("GetMessageAttachmentsRequest");
        writer.writeTextElement("MessageID", messageId);
        writer.writeTextElement("OrganizationID", orgId);
        writer.writeTextElement("IsExternal", String.valueOf(isExternal));
        writer.endTag("GetMessageAttachmentsRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Only the external flag and organization id are sent; the server picks the recipients for
     * that organization.
     */
    private static String buildMedicalAdviceRecipientsXml(OrganizationInfo organization) {

        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
        writer.startUtf8Document();
        writer.startTag("GetMedicalAdviceRecipientsRequest");
        writer.writeTextElement("IsExternal", String.valueOf(organization.isExternal()));
        writer.writeTextElement("OrgID", organization.getOrganizationID());
        writer.endTag("GetMedicalAdviceRecipientsRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * The folder goes in as its numeric value, e.g. SENT becomes "2".
     */
    private static String buildMessageDetailXml(String messageId, String orgId, boolean isExternal, boolean isMessageIdEncrypted, MessageFolder folder) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startTag("GetMessageDetailRequest");
        writer.writeTextElement("MessageID", messageId);
        writer.writeTextElement("OrganizationID", orgId);
        writer.writeTextElement("IsExternal", String.valueOf(isExternal));
        writer.writeTextElement("MessageFolder", String.valueOf(folder.getValue()));
        writer.writeTextElement("IsMessageIDEncrypted", String.valueOf(isMessageIdEncrypted));
        // IsRTFSupported is always "true" in both the detail and the list request.
        writer.writeTextElement("IsRTFSupported", "true");
        writer.endTag("GetMessageDetailRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * The message id is sent in the SecurityString element.
     */
    private static String buildGetViewersXml(String messageId, OrganizationInfo organizationInfo) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startTag("GetMessageViewersRequest");
        writer.writeTextElement("SecurityString", messageId);
        writer.writeTextElement("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        writer.writeTextElement("OrgID", organizationInfo.getOrganizationID());
        writer.endTag("GetMessageViewersRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Writes one IncrementalLoadingTracker element per tracker, each holding the organization and
     * the NextItemID to resume from; e.g. two trackers give two elements inside nextMessages.
     */
    private static String buildMessageListXml(List<IncrementalLoadingTracker> repItemLists, boolean showExternal, MessageFolder folder) {
        // A null tracker list is treated as empty, which yields an empty nextMessages element
        // instead of an exception.
        if (repItemLists == null) {
            repItemLists = new ArrayList<>();
        }
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startTag("GetMessageListRequest");
        writer.startTag("nextMessages");
        for (IncrementalLoadingTracker loadingTracker: repItemLists) {
            writer.startTag("IncrementalLoadingTracker");
            writer.startTag("Organization");
            writer.writeTextElement("OrganizationID", loadingTracker.getOrganization().getOrganizationID());
            writer.writeTextElement("OrganizationName", loadingTracker.getOrganization().getOrganizationName());
            writer.writeTextElement("IsExternal", Boolean.toString(loadingTracker.getOrganization().isExternal()));
            writer.endTag("Organization");
            writer.writeTextElement("NextItemID", loadingTracker.getNextItemId());
            writer.endTag("IncrementalLoadingTracker");
        }
        writer.endTag("nextMessages");
        // The element name showExternal starts in lower case, like nextMessages, unlike the other
        // elements.
        writer.writeTextElement("showExternal", Boolean.toString(showExternal));
        writer.writeTextElement("MessageFolder", String.valueOf(folder.getValue()));
        writer.writeTextElement("IsRTFSupported", "true");
        writer.endTag("GetMessageListRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Always deletes one message, wrapped in the Messages list element, plus the external flag and
     * organization id of that message.
     */
    private static String buildDeleteMessageXml(Message message) {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2010_Service);
        writer.startUtf8Document();
        writer.startTag("DeleteMessages");
        writer.startTag("Messages");
        writer.startTag("MessageToDelete");
        writer.writeTextElement("MessageID", message.getId());
        writer.endTag("MessageToDelete");
        writer.endTag("Messages");
        writer.writeTextElement("IsExternal", Boolean.toString(message.getOrganization().isExternal()));
        writer.writeTextElement("OrgID", message.getOrganization().getOrganizationID());
        writer.endTag("DeleteMessages");
        writer.endDocument();
        return writer.toString();
    }

    ///
    /// Private variables
    ///

    //Group identifiers for the regex pattern
    private static final int LINK_URL_HTML = 1;
    private static final int LINK_DIS_HTML = 2;
    private static final int LINK_URL1 = 3;
    private static final int LINK_DIS1 = 4;

    /**
     * Key of the load-more flag in the ParsedResultList key-value map produced by getMessageList.
     */
    static final String KEY_LOAD_MORE_FOR_ALL_ORGS = ".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS";

    /**
     * Returns the text with its links replaced by spans.
     */
    private static SpannableString linkifyText(Context context, String text, final LinkClickListener linkClickListener) {

        // Placeholder for link positions
        final ArrayList<LinkMatch> linkMatches = new ArrayList<>();

        // Replace all links with normal text, recording position
        String plainText = replaceLinks(context, linkMatches, text);

        // Span positions recorded by replaceLinks refer to plainText, so the spans are laid over
        // this rewritten string, not the original text.
        SpannableString formattedSpannable = new SpannableString(plainText);

        // Loop through all found links, and add them as spans to the new string
        for (final LinkMatch link : linkMatches) {
            // Plain epichttp links get a ClickableSpan that forwards the stored URL to the
            // listener; anchor links get a LinkSpan holding their href.
            Object span;
            if (link.isPlainText()) {
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        if(linkClickListener != null) {
                            linkClickListener.onLinkClick(link.getUrl());
                        }
                    }
                };
            }
            else //The text is in HTML format
            {
                span = new LinkSpan(link.getUrl());
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the link out of
            // the span.
            formattedSpannable.setSpan(span, link.getStart(), link.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return formattedSpannable;
    }

    ///
    /// Private methods
    ///

    /**
     * Replaces the links in the given text with their descriptions, recording each link's position in matches.
     */
    private static String replaceLinks(Context context, List<LinkMatch> matches, String original) {
        // The text is edited in a StringBuilder so each link can be replaced by its description in
        // place.
        StringBuilder sb = new StringBuilder(original);
        Pattern linkPattern = getLinkPattern();
        Matcher matcher = linkPattern.matcher(sb);
        // Searching restarts from this offset each time, so text already inserted as a description
        // is never searched again.
        int nextStart = 0;

        // Keep looping through matches until there aren't any more
        while (matcher.find(nextStart)) {
            // processAnchorLink and processPlainLink each add a LinkMatch to matches and return
            // the text that replaces the link.
            String replacement = null;
            // Each link is processed, and added to the URL span ArrayList
            if (matcher.group(0).startsWith("<")) // Html URL match
                replacement = processAnchorLink(context, matcher, matches);
            else // Plain text URL match
                replacement = processPlainLink(matcher, matches);

            // E.g. in "see <a href='x'>Doc</a> now" the match starts at 4 and the replacement is
            // "Doc", so the next search starts at 7, just after "Doc".
            nextStart = matcher.start() + replacement.length();
            // Only the found match is replaced, and the description is inserted literally.
            sb.replace(matcher.start(), matcher.end(), replacement);
            // The matcher state refers to the text before the change, so it has to be reset on
            // the new text before the next find.
            matcher.reset(sb);
        }
        // Because earlier links are already shortened when later ones are found, every recorded
        // LinkMatch position is valid in this returned string.
        return sb.toString();
    }

    /**
     * Processes an anchor link, retrieving the position, url, and description.
     */
    private static String processAnchorLink(Context context, Matcher match, List<LinkMatch> matches) {
        // layTerm holds the href value from group 1 and becomes the span URL.
        String layTerm = match.group(LINK_URL_HTML);
        String description = match.group(LINK_DIS_HTML);

        // An anchor with empty or whitespace-only text would give an invisible link, so it gets
        // the localized broken-link text instead.
        if (description.isEmpty() || description.matches("\\s+")) {
            //Query Android to translate Broken Link
            description = context.getString(R.string.wp_messagebody_brokenlink);
        }
        // The end is start plus the description length because the description replaces the whole
        // anchor at the match start.
        matches.add(new LinkMatch(match.start(), (match.start() + description.length()), layTerm, false));
        return description;
    }

    /**
     * Processes a plain text link, retrieving the position, url, and description.
     */
    private static String processPlainLink(Matcher match, List<LinkMatch> matches) {

        String url = match.group(0);
        int idx = url.indexOf('[');
        if (idx != -1)
            url = url.substring(0, idx); //Trim additional info off the url
        String description;
        if (match.group(LINK_DIS1) != null && !match.group(LINK_DIS1).isEmpty()) {
            description = match.group(LINK_DIS1);
        }
        else {
            description = match.group(LINK_URL1);
        }
        // The last argument marks the match as plain text, which makes linkifyText give it a
        // ClickableSpan.
        matches.add(new LinkMatch(match.start(), (match.start() + description.length()), url, true));

        return description;
    }

    /**
     * Shows why a delete is refused or asks for confirmation; onError(null) tells the caller that
     * no delete took place, while a real request failure arrives with a MyChartError.
     */
    static void confirmDeleteMessage(Context context, final Message message, MessageFolder currentFolder, final DeleteCallback callback) {
        // Under HAPPY_TOGETHER, messages from an external organization can only be deleted when
        // H2G actions are enabled.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2017.HAPPY_TOGETHER)
                && message.getOrganization().isExternal() && !AuditLogger.isH2GActionsEnabled()) {
            AlertDialogHelper.showAlert(context, context.getString(R.string.wp_message_deleted_title_not_allowed),
                    context.getString(R.string.wp_messagesmenu_messageisfromexternal, message.getOrganization().getOrganizationName()));

            // Inform the caller that we are not deleting the message.
            callback.onError(null);
        } else {

            // Default confirmation text, replaced below when an inbox message has an incomplete
            // task.
            int msgId = R.string.wp_message_delete_text_details;

            // The read and task checks apply only to the inbox; other folders go straight to the
            // confirmation dialog.
            if (currentFolder == MessageFolder.INBOX) {
                // Unread inbox messages are refused with an alert, and the method returns without
                // showing the confirmation dialog.
                if (message.getRead() == false) {
                    AlertDialogHelper.showAlert(context,
                                                R.string.wp_message_deleted_title_not_allowed,
                                                R.string.wp_messagesmenu_messagenotread);
                    callback.onError(null);
                    return;
                }

                // The delete is still allowed here, but the dialog warns about the incomplete
                // task.
                if (message.getHasIncompleteTask()) {
                    msgId = R.string.wp_messagesmenu_messagehastask;
                }
            }

            AlertDialogHelper.showAlertDialog(context,
                                                R.string.wp_message_delete_text,
                                                msgId,
                                                R.string.wp_message_deleted_button,
                                                R.string.wp_message_deleted_button_negative,
                                                new AlertDialogHelper.DialogActionListener() {
                                                    @Override
                                                    public void onPositiveClick(
                                                            DialogInterface dialogInterface, int i) {
                                                        // Only the positive button sends the delete request.
                                                        MessageService.delete(message, callback);
                                                    }

                                                    @Override
                                                    public void onNegativeClick(
                                                            DialogInterface dialogInterface, int i) {
                                                        // Cancelling reports onError(null), the same signal
                                                        // used for the refused cases above.
                                                        callback.onError(null);
                                                    }

                                                    // Dismissing the dialog without a button calls no
                                                    // callback method.
                                                    @Override
                                                    public void onDismiss(
                                                            DialogInterface dialogInterface) {

                                                    }
                                                });
        }
    }

    ///
    /// Static methods
    ///

    /**
     * Returns whether the text contains a link.
     */
    static boolean containsLink(String text) {
        // Compiles the pattern on each call and reports whether any anchor or epichttp link occurs
        // anywhere in the text.
        return getLinkPattern().matcher(text).find();
    }

    /**
     * Returns the text, formatted as links, wrapped in a SpannableString for easy use
     */
    static SpannableString linkify(Context context, String text, final LinkClickListener linkClickListener) {
        // Null or empty text returns an empty SpannableString without touching the pattern or the
        // listener.
        if (StringUtils.isNullOrEmpty(text)) {
            return new SpannableString("");
        }
        // The text passes through TextUtil.toPlainText before links are searched, so positions
        // refer to the converted text.
        text = TextUtil.toPlainText(text);
        return linkifyText(context, text, linkClickListener);
    }

    //Builds the RegEx pattern used for matching link strings
    static Pattern getLinkPattern() {
        // Matches an anchor whose href is in single or double quotes; group 1 takes the URL
        // characters and group 2 the text up to the first closing tag, since both .*? are lazy.
        final String HTML_URL = "<a[^>]+href=(?:'|\")([\\Q$-_.+!*'()&,/:;=?@%[]{}|\\E\\w]+)(?:'|\").*?>(.*?)</a>";
        final String URL2 = "epichttp://(\\S+\\[(.+?)\\]|\\S+)";

        // Anchors are tried before epichttp links, and the non-capturing wrapper keeps group
        // numbers 1 to 4 as the LINK_ constants expect.
        final String LINK_PATTERN = "(?:"+HTML_URL+"|"+URL2+")";
        final int HTML_MATCH_FLAGS = Pattern.CASE_INSENSITIVE;

        return Pattern.compile(LINK_PATTERN, HTML_MATCH_FLAGS);
    }
}
