/*
 * Renders a test result card. bind shows the result details text and, when the item has a comment,
 * fills a provider text bubble with the comment preview and provider text; otherwise the bubble is
 * hidden. The bubble's PatientContext comes from the shared ContextProvider, built from the
 * current organization, its first user and the containing view holder's person. The context is
 * built only when that person is an IPEPatient and is null otherwise.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ProviderTextBubbleViewModel;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.TestResultFeedItem;

/**
 * Feed cell for rendering {@link TestResultFeedItem} objects in the Your Feed
 */
public class TestResultFeedCell extends FeedCell {
    private ProviderTextBubbleControl textBubbleControl;

    public TestResultFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestResultFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(final FeedCardType feedItem){
        super.bind(feedItem);
        if(feedItem instanceof TestResultFeedItem){
            TestResultFeedItem labFeedItem = (TestResultFeedItem) feedItem;
            displayText.setDisplayText(labFeedItem.getResultDetailsDisplayText());
            // The bubble is set to VISIBLE or GONE on every bind, so a comment from a previously
            // bound item cannot stay on screen.
            if(labFeedItem.hasComment()){
                PatientContext patientContext = null;
                // Any other kind of person leaves patientContext null, and that null is passed on
                // to the view model.
                if(getContainerViewHolder().getPerson() instanceof IPEPatient) {
                    patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                            ContextProvider.getInstance().getOrganizationContext().getUsers().get(0),
                            (IPEPatient) getContainerViewHolder().getPerson());
                }
                textBubbleControl.setVisibility(VISIBLE);
                // Only the preview text, provider text, the item itself and the patient context
                // vary between bubbles here. The other arguments are the same fixed values for
                // every test result.
                ProviderTextBubbleViewModel viewModel = new ProviderTextBubbleViewModel(labFeedItem.getCommentPreviewDisplayText(),
                        false, labFeedItem.getProviderDisplayText(),labFeedItem,-1,null,false,null, patientContext);
                textBubbleControl.bind(viewModel);
            }else{
                textBubbleControl.setVisibility(GONE);
            }
        }
    }

    @Override
    public void initViews(){
        super.initViews();
        // This is the single view this cell adds to the base layout.
        textBubbleControl = findViewById(R.id.wp_text_bubble_control);
    }
}
