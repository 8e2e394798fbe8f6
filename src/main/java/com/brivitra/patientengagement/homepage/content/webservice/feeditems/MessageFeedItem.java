package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

/**
 * Represents a message in the feed.
 */
public class MessageFeedItem extends FeedItem implements IProviderImageDataSource {

    // region Fields

    @SerializedName("HasNoPreview")
    private boolean _hasNoPreview;

    @SerializedName("BodyPreviewDisplayText")
    private String _bodyPreviewDisplayText;

    @SerializedName("SubjectDisplayText")
    private String _subjectDisplayText;

    @SerializedName("SenderDisplayText")
    private String _senderDisplayText;

    @SerializedName("SenderPhotoBlobKey")
    private String _senderPhotoBlobKey;

    @SerializedName("SenderSerId")
    private String _senderSerId;

    @SerializedName("SenderPhotoUrl")
    private String _senderPhotoUrl;

    // endregion Fields

    // region Public API Properties/Methods

    private String getSenderPhotoUrl() {
        return _senderPhotoUrl;
    }

    private String getSenderSerId() {
        return _senderSerId;
    }

    private boolean isBlobPhoto() {
        // Both the blob key and the sender id must be non-empty for the photo to count as a blob.
        return !StringUtils.isNullOrEmpty(_senderPhotoBlobKey) && !StringUtils.isNullOrEmpty(_senderSerId);
    }

    /**
     * Gets a preview of the message's body text.
     *
     * @return The body preview text.
     */
    public String getBodyPreviewDisplayText() {
        return _bodyPreviewDisplayText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImageURL() {
        return getSenderPhotoUrl();
    }

    @Override
    public IOrganizationInfo getOrganization() {
        // The Care Everywhere information doubles as the organization for the sender image.
        return getCareEverywhereInformation();
    }

    @Override
    public Action getPrimaryAction() {
        Action action = super.getPrimaryAction();
        String uri = "";
        if (action != null) {
            uri = action.getUri();
            if (uri != null) {
                String legacyMessageDetailVisual = "legacymessagedetail";
                Pattern messageReviewMatcher = Pattern.compile(Pattern.quote("Messaging/Review"), Pattern.CASE_INSENSITIVE);
                if (messageReviewMatcher.matcher(uri).find()) {
                    uri = uri.replaceAll("(?i)" + Pattern.quote("Messaging/Review"), legacyMessageDetailVisual);
                } else {
                    // Otherwise "messagedetail" is rewritten the same way. Any other URI, or a
                    // null one, becomes empty.
                    Pattern messageDetailMatcher = Pattern.compile(Pattern.quote("messagedetail"), Pattern.CASE_INSENSITIVE);
                    if (messageDetailMatcher.matcher(uri).find()) {
                        uri = uri.replaceAll("(?i)" + Pattern.quote("messagedetail"), legacyMessageDetailVisual);
                    } else {
                        uri = "";
                    }
                }
            } else {
                uri = "";
            }
        }
        // Null only when there is no stored primary action.
        if (action == null) {
            return null;
        }
        // A new Action is built on every call, so the stored primary action keeps its original
        // URI.
        return new Action(uri, action.getDisplayText(), action.getType(), action.getIconKey());
    }

    // endregion Public API Properties/Methods

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderID() {
        return getSenderSerId();
    }

    /**
     * Gets the name to display for the message's sender, if available.
     *
     * @return The sender name, if available.
     */
    public String getSenderDisplayText() {
        return _senderDisplayText;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_message;
    }

    /**
     * Gets the topic of the message.
     *
     * @return The topic text.
     */
    public String getSubjectDisplayText() {
        return _subjectDisplayText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasImageOnBlob() {
        return isBlobPhoto();
    }

    /**
     * Determines if a preview of the message body is NOT available.
     *
     * @return True if no preview is available.
     */
    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProviderIdEncrypted() {
        // Always true for message senders.
        return true;
    }
}
