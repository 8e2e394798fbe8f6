/*
 * Renders an urgent message card as a conversation bubble. bind uses the superclass's bindBase
 * rather than its bind, hides the optional sub icon and shows the subject as the title. It then
 * shows exactly one of two bubble controls: the self control when the current user sent the
 * message, otherwise the other control. That bubble receives a view model built from the message
 * fields, an image data source looked up from the item's subicon key, and a PatientContext from
 * the shared ContextProvider. Every step of building that context is null-guarded.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.homepage.ImageDataSources;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ProviderTextBubbleViewModel;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.UrgentMessageFeedItem;

/**
 * Feed cell for rendering {@link UrgentMessageFeedItem} objects in the Your Feed
 */
public class UrgentMessageFeedCell extends ConversationFeedCell {
    private ProviderTextBubbleControl selfMessageControl;
    private ProviderTextBubbleControl otherMessageControl;

    public UrgentMessageFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrgentMessageFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(final FeedCardType feedItem) {
        super.bindBase(feedItem);
        if(feedItem instanceof UrgentMessageFeedItem) {
            UrgentMessageFeedItem messageFeedItem = (UrgentMessageFeedItem) feedItem;
            // The source is resolved from the item's subicon key and passed into the bubble view
            // model below.
            IImageDataSource source = ImageDataSources.getImageDataSource(getContext(),messageFeedItem.getSubiconKey());
            // The layout may not contain a sub icon view, so it is hidden only when found.
            View subiconView = findViewById(R.id.wp_feed_sub_icon);
            if(subiconView != null){
                subiconView.setVisibility(GONE);
            }
            displayText.setSemiBoldText(messageFeedItem.getSubjectDisplayText());
                PatientContext patientContext = null;
                // Each missing piece becomes a null argument instead of stopping the lookup. With
                // no organization context, both the organization and the user are null. A null or
                // empty user list gives a null user; otherwise the first user is used.
                if(getContainerViewHolder() != null && getContainerViewHolder().getPerson() instanceof IPEPatient) {
                patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext() == null ? null : ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                        (ContextProvider.getInstance().getOrganizationContext() == null || ContextProvider.getInstance().getOrganizationContext().getUsers() == null || ContextProvider.getInstance().getOrganizationContext().getUsers().isEmpty() ? null : ContextProvider.getInstance().getOrganizationContext().getUsers().get(0)),
                        (IPEPatient) getContainerViewHolder().getPerson());
            }
            // Both bubbles are hidden first, so exactly one is visible after this bind, whatever
            // an earlier bind showed.
            selfMessageControl.setVisibility(GONE);
            otherMessageControl.setVisibility(GONE);
            ProviderTextBubbleControl textBubbleControl = messageFeedItem.isSenderSelf() ? selfMessageControl : otherMessageControl;
            textBubbleControl.setVisibility(VISIBLE);
            // The bubble gets the preview text, the no-preview flag, sender details, tab color,
            // sent date, the patient context, the unadjusted person name and the image source
            // resolved above.
            textBubbleControl.bind(
                    new ProviderTextBubbleViewModel(messageFeedItem.getBodyPreviewDisplayText(),
                            messageFeedItem.hasNoPreview(),
                            messageFeedItem.getSenderDisplayText(), messageFeedItem,
                            messageFeedItem.getTabColor(),
                            messageFeedItem.getDateSentDisplayText(),
                            messageFeedItem.getIsSenderMyChartUser(),
                            messageFeedItem.getSenderWprId(),
                            patientContext, messageFeedItem.getPersonNameWithoutAdjustment(), source, true));
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // These are the two alternative bubbles chosen between in bind.
        selfMessageControl = findViewById(R.id.wp_urgent_text_bubble_self_control);
        otherMessageControl = findViewById(R.id.wp_urgent_text_bubble_control);
    }
}
