/*
 * A message conversation card read from JSON by Gson that also serves as an
 * IProviderImageDataSource, so the sender's photo can be loaded by URL or from a blob. The
 * provider id it hands out is the SenderSerId value, marked as encrypted, and the organization is
 * the inherited care-everywhere information. String fields start as empty strings, so keys missing
 * from the JSON read as "" rather than null.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class ConversationFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("HasNoPreview")
    private boolean _hasNoPreview;

    @SerializedName("HthId")
    private String _hthId = "";

    @SerializedName("SubjectDisplayText")
    private String _subjectDisplayText = "";

    @SerializedName("SenderDisplayText")
    private String _senderDisplayText = "";

    @SerializedName("BodyPreviewDisplayText")
    private String _bodyPreviewDisplayText = "";

    @SerializedName("SenderSerId")
    private String _senderSerId = "";

    @SerializedName("SenderWprId")
    private String _senderWprId = "";

    @SerializedName("SenderPhotoUrl")
    private String _senderPhotoUrl = "";

    @SerializedName("DateSentDisplayText")
    private String _dateSentDisplayText = "";

    /**
     * Defaults to -1 when the TabColor key is absent.
     */
    @SerializedName("TabColor")
    private int _tabColor = -1;

    @SerializedName("IsSenderMyChartUser")
    private boolean _isSenderMyChartUser;

    @SerializedName("SenderPhotoBlobKey")
    private String _senderPhotoBlobKey = "";


    //region Getters & Setters

    private String getSenderPhotoUrl() {
        return _senderPhotoUrl;
    }

    private String getSenderSerId() {
        return _senderSerId;
    }

    /**
     * Only checks whether a non-blank blob key is present; this class never returns the key
     * itself.
     */
    private boolean isBlobPhoto() {
        return !StringUtils.isNullOrWhiteSpace(_senderPhotoBlobKey);
    }

    public String getBodyPreviewDisplayText() {
        return _bodyPreviewDisplayText;
    }

    public String getDateSentDisplayText() {
        return _dateSentDisplayText;
    }

    @Override
    public String getImageURL() {
        // The image URL is the SenderPhotoUrl value, returned even when a blob photo is also
        // available.
        return getSenderPhotoUrl();
    }

    public boolean getIsSenderMyChartUser() {
        return _isSenderMyChartUser;
    }

    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    @Override
    public String getProviderID() {
        return getSenderSerId();
    }

    public String getSenderDisplayText() {
        return _senderDisplayText;
    }

    public String getSenderWprId() {
        return _senderWprId;
    }


    public String getSubjectDisplayText() {
        return _subjectDisplayText;
    }

    public int getTabColor() {
        return _tabColor;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_conversation;
    }

    //endregion

    //region IProviderImageDataSource

    @Override
    public boolean hasImageOnBlob() {
        // Both the blob key and the sender id must be non-blank, so a blob key with an empty
        // sender id returns false.
        return isBlobPhoto() && !StringUtils.isNullOrWhiteSpace(_senderSerId);
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return true;
    }

    //endregion

    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

}
