/*
 * Renders an account summary feed item as a card. The card shows the account status header,
 * service area, billing system, guarantor, an optional bad-debt badge, the amount due, the service
 * area logo and a watermark. bind first calls super.bind, and only then fills the views that
 * initViews looked up. For the amount, bind picks one of two layouts: a single full-amount line,
 * or a discounted layout with a title, a struck-through original amount, a primary amount and help
 * text. Each view's visibility is set on every path because bind may run again on the same cell
 * for a different item.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.ImageDataSources;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.AccountSummaryFeedItem;

public class AccountSummaryFeedCell extends FeedCell {

    /**
     * Single-line amount. It is shown only in the full-amount layout and is hidden whenever the
     * discounted layout is used.
     */
    private MyChartTextView amountFull;

    public AccountSummaryFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountSummaryFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The fields below stay null until initViews has run. bind reads them only after super.bind.
     */
    private MyChartTextView serviceAreaName;
    private MyChartTextView billingSystem;
    private MyChartTextView guarantorNumber;
    private ImageLoaderImageView serviceAreaIcon;
    private ImageView watermark;
    private MyChartTextView accountStatusBadge;
    private MyChartTextView amountTitle;
    private MyChartTextView amountDueSecondary;
    private MyChartTextView amountDuePrimary;
    private MyChartTextView discountHelpText;

    /**
     * Items that are not AccountSummaryFeedItem get only the base binding; none of the account
     * views are touched.
     */
    @Override
    public void bind(FeedCardType item) {
        super.bind(item);
        if(item instanceof AccountSummaryFeedItem){
            final AccountSummaryFeedItem castedItem = (AccountSummaryFeedItem)item;
            displayText.setSemiBoldText(castedItem.getAccountStatusDisplayText());
            serviceAreaName.setText(castedItem.getServiceAreaDisplayText());
            // The billing system line collapses entirely (GONE) when it has no text, so it leaves
            // no empty gap.
            if (StringUtils.isNullOrEmpty(castedItem.getBillingSystemDisplayText())) {
                billingSystem.setVisibility(GONE);
            } else {
                billingSystem.setVisibility(VISIBLE);
                billingSystem.setText(castedItem.getBillingSystemDisplayText());
            }
            guarantorNumber.setText(castedItem.getGuarantorDisplayText());
            // The badge appears only when there is bad-debt text, and it is then colored with the
            // error text color.
            if (StringUtils.isNullOrEmpty(castedItem.getBadDebtBadgeDisplayText())){
                accountStatusBadge.setVisibility(View.GONE);
            }else{
                accountStatusBadge.setVisibility(View.VISIBLE);
                accountStatusBadge.setText(castedItem.getBadDebtBadgeDisplayText());
                accountStatusBadge.setTextColor(getContext().getResources().getColor(R.color.wp_ErrorTextColor, null));
            }

            //full amount card
            if (StringUtils.isNullOrEmpty(castedItem.getAmountLabelDisplayText()) || StringUtils.isNullOrEmpty(castedItem.getAmountDueWithoutDiscount()) || StringUtils.isNullOrEmpty(castedItem.getDiscountDisplayText())) {
                // Reached when any one of the amount label, the undiscounted amount or the
                // discount text is null or empty. For example, an item with a label and an
                // undiscounted amount but no discount text still gets this single-line layout.
                amountFull.setVisibility(VISIBLE);
                amountFull.setText(castedItem.getAmountDueDisplayText());
                amountTitle.setVisibility(GONE);
                amountDuePrimary.setVisibility(GONE);
                amountDueSecondary.setVisibility(GONE);
                discountHelpText.setVisibility(GONE);
            } else { //discounted amount card --should show discounted total amount if it exists, otherwise default to original.
                amountFull.setVisibility(GONE);

                amountTitle.setVisibility(VISIBLE);
                amountTitle.setText(castedItem.getAmountLabelDisplayText());

                // hideDiscountedAmount decides two things: whether the struck-through original
                // amount is shown, and whether the primary line may show the discounted value.
                boolean hideDiscountedAmount = castedItem.getHideDiscountedAmount();
                if (hideDiscountedAmount){
                    amountDueSecondary.setVisibility(GONE);
                }else{
                    amountDueSecondary.setVisibility(VISIBLE);
                    amountDueSecondary.setText(castedItem.getAmountDueWithoutDiscount());
                    amountDueSecondary.setTextColor(getContext().getResources().getColor(R.color.wp_SubtleTextColor, null));
                    // The strike-through flag is OR-ed in, so any paint flags already on the view
                    // are kept.
                    amountDueSecondary.setPaintFlags(amountDueSecondary.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    amountDueSecondary.setTextSize(14);
                }
                amountDuePrimary.setVisibility(VISIBLE);
                amountDuePrimary.setTextSize(22);
                // The primary amount shows the discounted total only when that total is non-empty
                // and not hidden. In every other case it shows the undiscounted total. For
                // example, with hideDiscountedAmount true, the primary line shows the undiscounted
                // amount and the secondary line is hidden.
                if (!StringUtils.isNullOrEmpty(castedItem.getAmountDueWithDiscount()) && (!hideDiscountedAmount)) {
                    amountDuePrimary.setText(castedItem.getAmountDueWithDiscount());
                } else {
                    //show original total amount as fallback if there's no discounted total amount
                    amountDuePrimary.setText(castedItem.getAmountDueWithoutDiscount());
                }

                discountHelpText.setVisibility(VISIBLE);
                discountHelpText.setText(castedItem.getDiscountDisplayText());
                discountHelpText.setTextColor(getContext().getResources().getColor(R.color.wp_SubtleTextColor, null));
                discountHelpText.setTextSize(14);
            }

            IImageDataSource serviceAreaImage;
            ImageLoaderImageView.IImageProcessor imageProcessor = null;

            // With no logo URL, the logo comes from a local data source chosen by the icon key. It
            // is tinted with the organization's branded tint color and drawn with -20 px padding
            // on each side. With a URL, the image is loaded from that URL untinted, and the
            // padding is reset to zero. Both branches set the padding so that a reused cell does
            // not keep the other branch's value.
            if (StringUtils.isNullOrEmpty(castedItem.getServiceAreaLogoUrl())) {
                serviceAreaImage = ImageDataSources.getImageDataSource(getContext(), castedItem.getServiceAreaLogoIconKey());
                imageProcessor = new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable processImage(BitmapDrawable bitmap) {
                        // The branded color is looked up each time an image is processed, through
                        // the organization context in ContextProvider.
                        int brandedColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(AccountSummaryFeedCell.this.getContext(), IPETheme.BrandedColor.TINT_COLOR);
                        // The tint is applied to the loaded bitmap drawable, and that same
                        // drawable is returned.
                        UiUtil.tintDrawable((bitmap), brandedColor);
                        return bitmap;
                    }
                };
                // Padding values are in pixels. Negative padding lets the local default icon
                // spread past the view's normal content area.
                serviceAreaIcon.setPadding(-20, -20, -20, -20);
            } else {
                serviceAreaImage = new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return castedItem.getServiceAreaLogoUrl();
                    }
                };
                //Remove padding from default image
                serviceAreaIcon.setPadding(0,0,0,0);
            }
            // imageProcessor stays null on the URL path, so remote logos are displayed as loaded.
            serviceAreaIcon.loadImage(serviceAreaImage, null, null, null, imageProcessor);


            //Set watermark
            if (!castedItem.shouldShowWatermark()) {
                watermark.setVisibility(View.GONE);
            } else {
                watermark.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Calls super.initViews first, then looks up this cell's own views by id in the inflated
     * layout.
     */
    @Override
    public void initViews() {
        super.initViews();
        amountFull = findViewById(R.id.wp_amount_full);
        serviceAreaName = findViewById(R.id.wp_service_area_name);
        billingSystem = findViewById(R.id.wp_billing_system);
        guarantorNumber = findViewById(R.id.wp_guarantor_number);
        serviceAreaIcon = findViewById(R.id.wp_service_area_icon);
        watermark = findViewById(R.id.wp_watermark);
        accountStatusBadge = findViewById(R.id.wp_account_status_badge);
        amountTitle = findViewById(R.id.wp_amount_title);
        amountDueSecondary = findViewById(R.id.wp_amount_due_secondary);
        amountDuePrimary = findViewById(R.id.wp_amount_due_primary);
        discountHelpText = findViewById(R.id.wp_discount_help_text);
    }
}
