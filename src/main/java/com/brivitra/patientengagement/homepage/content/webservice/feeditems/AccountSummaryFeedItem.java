/*
 * A billing account summary card read from JSON by Gson and drawn with the account summary layout.
 * Every field, money amounts included, arrives as server-formatted text or a flag. Each getter
 * returns the raw value with no formatting, defaults or arithmetic, so absent keys read as null.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AccountSummaryFeedItem extends FeedItem {

    @SerializedName("AccountStatusDisplayText")
    private String _accountStatusDisplayText;

    @SerializedName("AmountDueDisplayText")
    private String _amountDueDisplayText;

    /**
     * The discounted and undiscounted amounts are both kept as strings. The hide flag below is
     * only stored, and this class does not pick between the two amounts.
     */
    @SerializedName("AmountDueWithDiscount")
    private String _amountDueWithDiscount;

    @SerializedName("AmountDueWithoutDiscount")
    private String _amountDueWithoutDiscount;

    @SerializedName("AmountLabelDisplayText")
    private String _amountLabelDisplayText;

    @SerializedName("BadDebtBadgeDisplayText")
    private String _badDebtBadgeDisplayText;

    @SerializedName("BillingSystemDisplayText")
    private String _billingSystemDisplayText;

    @SerializedName("DiscountDisplayText")
    private String _discountDisplayText;

    @SerializedName("GuarantorDisplayText")
    private String _guarantorDisplayText;

    /**
     * A Boolean object rather than a primitive, so a missing key stays null instead of becoming
     * false.
     */
    @SerializedName("HideDiscountedAmountDue")
    private Boolean _hideDiscountedAmountDue;

    @SerializedName("ServiceAreaDisplayText")
    private String _serviceAreaDisplayText;

    @SerializedName("ServiceAreaLogoIconKey")
    private String _serviceAreaLogoIconKey;

    @SerializedName("ServiceAreaLogoUrl")
    private String _serviceAreaLogoUrl;

    public String getAccountStatusDisplayText() {
        return _accountStatusDisplayText;
    }

    public String getAmountDueDisplayText() {
        return _amountDueDisplayText;
    }

    public String getAmountDueWithDiscount() {
        return _amountDueWithDiscount;
    }

    public String getAmountDueWithoutDiscount() {
        return _amountDueWithoutDiscount;
    }

    public String getAmountLabelDisplayText() {
        return _amountLabelDisplayText;
    }

    public String getBadDebtBadgeDisplayText() {
        return _badDebtBadgeDisplayText;
    }

    public String getBillingSystemDisplayText() {
        return _billingSystemDisplayText;
    }

    public String getDiscountDisplayText() {
        return _discountDisplayText;
    }

    public String getGuarantorDisplayText() {
        return _guarantorDisplayText;

    }

    /**
     * The getter name drops the word Due. It may return null, and unboxing that null into a
     * boolean throws NullPointerException.
     */
    public Boolean getHideDiscountedAmount() {
        return _hideDiscountedAmountDue;
    }

    public String getServiceAreaDisplayText() {
        return _serviceAreaDisplayText;
    }

    public String getServiceAreaLogoIconKey() {
        return _serviceAreaLogoIconKey;
    }

    public String getServiceAreaLogoUrl() {
        return _serviceAreaLogoUrl;
    }

    /**
     * Overrides the inherited standard view holder layout with the account summary layout.
     */
    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_account_summary;
    }
}
