/*
 * An announcement card whose title, body text and image URL come straight from JSON through Gson,
 * with no defaults or formatting. It renders with the announcement layout, and absent keys read as
 * null.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AnnouncementFeedItem extends FeedItem {

    @SerializedName("BodyDisplayText")
    private String _bodyDisplayText;

    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;

    @SerializedName("ImageUrl")
    private String _imageUrl;

    public String getBodyDisplayText() {
        return _bodyDisplayText;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_announcement;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }
}
