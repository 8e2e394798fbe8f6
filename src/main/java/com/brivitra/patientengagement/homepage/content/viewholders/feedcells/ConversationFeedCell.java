/*
 * Renders a conversation feed item. It shows the subject in the header and, when there is a
 * preview, a provider text bubble. bind resolves a patient context from the person held by the
 * cell's container view holder. It uses the organization's first user for this, so the cell must
 * have a container view holder assigned before bind runs. bindBase lets callers run only the
 * inherited binding and skip all conversation-specific work.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ConversationFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ProviderTextBubbleViewModel;

public class ConversationFeedCell extends FeedCell {

    public ConversationFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ProviderTextBubbleControl textBubbleControl;

    @Override
    public void bind(FeedCardType item) {
        super.bind(item);

        if (item instanceof ConversationFeedItem) {
            ConversationFeedItem conversationFeedItem = (ConversationFeedItem) item;

            displayText.setSemiBoldText(conversationFeedItem.getSubjectDisplayText());

            // A patient context exists only when the container's person is an IPEPatient. For any
            // other kind of person, the bubble is bound with a null patient context.
            IPEPatient patient = (getContainerViewHolder().getPerson() instanceof IPEPatient) ? (IPEPatient) getContainerViewHolder().getPerson() : null;
            // The user passed in is always index 0 of the organization context's user list. An
            // empty list would fail here.
            PatientContext patientContext = (patient != null) ? ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), (IPEUser) ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), patient) : null;

            // The bubble is shown only when there is preview text; otherwise it is hidden, so a
            // reused cell does not keep an older message's bubble.
            if(!StringUtils.isNullOrEmpty(conversationFeedItem.getBodyPreviewDisplayText())) {
                textBubbleControl.setVisibility(VISIBLE);
                textBubbleControl.bind(new ProviderTextBubbleViewModel(
                        conversationFeedItem.getBodyPreviewDisplayText(), conversationFeedItem.hasNoPreview(),
                        conversationFeedItem.getSenderDisplayText(), conversationFeedItem, conversationFeedItem.getTabColor(),
                        conversationFeedItem.getDateSentDisplayText(), conversationFeedItem.getIsSenderMyChartUser(),
                        conversationFeedItem.getSenderWprId(), patientContext));
            } else {
                textBubbleControl.setVisibility(GONE);
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        textBubbleControl = findViewById(R.id.wp_text_bubble_control);
    }

    /**
     * Runs only the superclass bind, which does the one-time initViews and base binding, and skips
     * the subject and bubble logic.
     */
    public void bindBase(FeedCardType item) {
        super.bind(item);
    }
}
