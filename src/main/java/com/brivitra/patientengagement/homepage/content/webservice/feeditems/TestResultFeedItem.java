/*
 * Holds a test result card's display text and provider details, read from JSON by Gson, and also
 * acts as its own provider image source. The image-source overrides call private helpers: the
 * photo URL is returned as stored, the provider id is URL-decoded as UTF-8, and a blob photo is
 * reported only when both the blob key and the provider id are non-empty. The organization comes
 * from the inherited getCareEverywhereInformation.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Feed item that links to a recently resulted test.
 */
public class TestResultFeedItem extends FeedItem implements IProviderImageDataSource {

    @SerializedName("CommentPreviewDisplayText")
    private String _commentPreviewDisplayText;
    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;
    @SerializedName("ProviderPhotoUrl")
    private String _providerPhotoUrl;
    @SerializedName("ProviderSerId")
    private String _providerSerId;
    @SerializedName("ProviderPhotoBlobKey")
    private String _providerPhotoBlobKey;
    @SerializedName("ResultDetailsDisplayText")
    private String _resultDetailsDisplayText;

    private String getProviderPhotoUrl() { return _providerPhotoUrl; }

    /**
     * Decodes the stored id as UTF-8 URL text, turning plus signs into spaces and percent escapes
     * into characters. If the encoding is unsupported, it prints the stack trace and returns null.
     */
    private String getProviderSerId() {
        try {
            return URLDecoder.decode(_providerSerId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isBlobPhoto(){
        return (StringUtils.isNullOrEmpty(_providerPhotoBlobKey)||StringUtils.isNullOrEmpty(_providerSerId))?false:true;
    }

    public String getCommentPreviewDisplayText() { return _commentPreviewDisplayText; }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }

    @Override
    public int getStandardViewHolderLayoutId() { return R.layout.wp_hmp_feed_test_result; }

    @Override
    public String getImageURL() {
        return getProviderPhotoUrl();
    }

    @Override
    public boolean hasImageOnBlob(){return isBlobPhoto();}

    @Override
    public IOrganizationInfo getOrganization() {
        return getCareEverywhereInformation();
    }

    @Override
    public String getProviderID() { return getProviderSerId(); }

    /**
     * Always reports the id as encrypted, whatever getProviderSerId returns.
     */
    @Override
    public boolean isProviderIdEncrypted() {
        return true;
    }

    public String getResultDetailsDisplayText() { return _resultDetailsDisplayText; }

    /**
     * True only when the comment preview is non-null and non-empty.
     */
    public boolean hasComment() {
        return !StringUtils.isNullOrEmpty(getCommentPreviewDisplayText());
    }
}
