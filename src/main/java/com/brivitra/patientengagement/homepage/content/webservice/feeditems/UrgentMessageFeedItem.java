package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item that represents an urgent message.
 *
 * When the sender is the patient, the patient's own display text is shown instead of the
 * sender display text of the conversation.
 */
public class UrgentMessageFeedItem extends ConversationFeedItem {
    @SerializedName("SenderDisplaySelf")
    private String _senderDisplaySelf = "";

    public String getPersonNameWithoutAdjustment() {
        return super.getSenderDisplayText();
    }

    public String getSenderDisplaySelf(){
        return _senderDisplaySelf;
    }

    @Override
    public String getSenderDisplayText() {
        if (_senderDisplaySelf.isEmpty()) {
            return super.getSenderDisplayText();
        } else {
            return _senderDisplaySelf;
        }
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_urgent_message;
    }

    public boolean isSenderSelf() {
        return !_senderDisplaySelf.isEmpty();
    }
}
