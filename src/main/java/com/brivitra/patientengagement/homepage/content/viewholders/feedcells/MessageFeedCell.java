/*
 * Shows a message card: FeedCell's shared text and buttons, the subject in semi-bold, and a
 * provider text bubble with the body preview when one exists. bind relies on initViews having
 * found the bubble and on the container view holder being set, since it reads the person from it
 * without a null check.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MessageFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ProviderTextBubbleViewModel;

/**
 *  FeedCell to show data from a MessageFeedItem. Displays display text components for subject, then
 *  shows message preview included in ProviderTextBubbleControl (if preview data exists).
 */
public class MessageFeedCell extends FeedCell {
    private ProviderTextBubbleControl textBubble;

    public MessageFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(FeedCardType item) {
        super.bind(item);
        if (item instanceof MessageFeedItem) {
            MessageFeedItem messageItem = (MessageFeedItem) item;
            displayText.setSemiBoldText(messageItem.getSubjectDisplayText());
            // A PatientContext is built only when the feed's person is a patient, from the
            // organization context's organization and its first user. For any other person the
            // bubble is given null.
            PatientContext patientContext = null;
            IPEPerson person = getContainerViewHolder().getPerson();

            if (person instanceof IPEPatient) {
                patientContext = ContextProvider.getInstance()
                        .getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                                (IPEUser) ContextProvider.getInstance().getOrganizationContext().getUsers().get(0),
                                (IPEPatient) person);
            }

            // A null or empty preview hides the bubble. Otherwise the bubble is rebuilt from the
            // preview text, the no-preview flag, the sender text and the item, so a cell bound
            // again never keeps the previous item's preview.
            if (StringUtils.isNullOrEmpty(messageItem.getBodyPreviewDisplayText())) {
                textBubble.setVisibility(GONE);
            } else {
                textBubble.setVisibility(VISIBLE);
                textBubble.bind(new ProviderTextBubbleViewModel(messageItem.getBodyPreviewDisplayText(),
                        messageItem.hasNoPreview(), messageItem.getSenderDisplayText(), messageItem, -1, null, false,
                        null, patientContext));
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // Runs after super.initViews, which finds the displayText control that bind sets the
        // subject on.
        textBubble = findViewById(R.id.wp_text_bubble_control);
    }
}
