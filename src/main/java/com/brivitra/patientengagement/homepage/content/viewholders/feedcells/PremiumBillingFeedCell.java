/*
 * Fills a premium billing card from a PremiumBillingFeedItem after the shared FeedCell binding has
 * run. The account status, amount due and coverage text are always written. The due date, invoice,
 * delinquency, autopay and watermark views are shown or collapsed according to what the item
 * supplies. bind relies on the view references that initViews looks up from the inflated layout.
 * displayText is not declared here, so it comes from the superclass.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PremiumBillingFeedItem;

/**
 * Feed cell for rendering {@link PremiumBillingFeedItem} objects in the Your Feed
 */
public class PremiumBillingFeedCell extends FeedCell {
    /**
     * Made visible only when the bound item's shouldShowWatermark returns true.
     */
    private ImageView watermarkView;

    private MyChartTextView premiumAmountText;
    private MyChartTextView coverageText;
    private MyChartTextView invoiceText;
    private MyChartTextView dueDateText;
    private MyChartTextView delinquencyText;
    private MyChartTextView autoPayText;
    private ImageView autoPayIcon;

    public PremiumBillingFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PremiumBillingFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Other item types get only the superclass binding. For a matching item, each optional view is
     * explicitly set to VISIBLE or GONE on every call, so the result never depends on what an
     * earlier bind left on this cell.
     */
    @Override
    public void bind(final FeedCardType feedItem){
        super.bind(feedItem);
        if(feedItem instanceof PremiumBillingFeedItem) {
            PremiumBillingFeedItem premiumBillingFeedItem = (PremiumBillingFeedItem) feedItem;
            displayText.setSemiBoldText(premiumBillingFeedItem.getAccountStatusDisplayText());
            premiumAmountText.setText(premiumBillingFeedItem.getAmountDueDisplayText());
            // A null or empty due date sets the row to GONE so it takes no layout space, rather
            // than leaving a blank line.
            if(StringUtils.isNullOrEmpty(premiumBillingFeedItem.getDueDateDisplayText())){
                dueDateText.setVisibility(GONE);
            }
            else {
                dueDateText.setVisibility(VISIBLE);
                dueDateText.setText(premiumBillingFeedItem.getDueDateDisplayText());
            }
            // Coverage and amount due are written without a check and their views are never
            // hidden, so null or empty text simply shows as empty.
            coverageText.setText(premiumBillingFeedItem.getCoverageDisplayText());
            if(StringUtils.isNullOrEmpty(premiumBillingFeedItem.getInvoiceDisplayText())){
                invoiceText.setVisibility(GONE);
            }
            else{
                invoiceText.setVisibility(VISIBLE);
                invoiceText.setText(premiumBillingFeedItem.getInvoiceDisplayText());
            }
            if(StringUtils.isNullOrEmpty(premiumBillingFeedItem.getDelinquencyText())){
                delinquencyText.setVisibility(GONE);
            }
            else{
                delinquencyText.setVisibility(VISIBLE);
                delinquencyText.setText(premiumBillingFeedItem.getDelinquencyText());
            }

            // This local shadows the autoPayText field, so the view is reached through
            // this.autoPayText in the branches below.
            String autoPayText = premiumBillingFeedItem.getAutoPayInfo();
            // The text and the icon are shown or hidden together, so the icon never appears
            // without its text.
            if(StringUtils.isNullOrEmpty(autoPayText)){
                this.autoPayText.setVisibility(GONE);
                autoPayIcon.setVisibility(GONE);
            }
            else{
                this.autoPayText.setVisibility(VISIBLE);
                autoPayIcon.setVisibility(VISIBLE);
                this.autoPayText.setText(autoPayText);
            }

            if(!premiumBillingFeedItem.shouldShowWatermark()){
                watermarkView.setVisibility(GONE);
            }else{
                watermarkView.setVisibility(VISIBLE);
            }

        }
    }

    @Override
    public void initViews(){
        super.initViews();
        // The views are found once here and reused by every later bind. super.initViews runs
        // first, which leaves the inherited views to the superclass.
        premiumAmountText = findViewById(R.id.wp_premium_amount);
        coverageText = findViewById(R.id.wp_coverage);
        invoiceText = findViewById(R.id.wp_invoice);
        dueDateText = findViewById(R.id.wp_due_date);
        delinquencyText = findViewById(R.id.wp_delinquency);
        autoPayText = (MyChartTextView) findViewById(R.id.wp_feed_autopay_display_string);
        autoPayIcon = findViewById(R.id.wp_feed_autopay_icon);
        watermarkView = findViewById(R.id.wp_watermark);
    }
}
