package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a media link in the feed.
 */
public class MediaFeedItem extends FeedItem {

    // region Fields

    @SerializedName("MediaIconKey")
    private String _mediaIconKey;

    /**
     * Stored exactly as the server sent it; nothing here validates or resolves the URL.
     */
    @SerializedName("MediaUrl")
    private String _mediaUrl;

    // endregion Fields

    // region Public API Properties/Methods

    /**
     * Gets the icon key for the media link.
     *
     * @return The icon key.
     */
    public String getMediaIconKey() {
        return _mediaIconKey;
    }

    /**
     * Gets the raw url for this media link.
     *
     * @return The URL.
     */
    public String getMediaUrl() {
        return _mediaUrl;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        // Only the standard layout changes; promoted layouts still come from FeedItem.
        return R.layout.wp_hmp_feed_media;
    }

    // endregion Public API Properties/Methods
}
