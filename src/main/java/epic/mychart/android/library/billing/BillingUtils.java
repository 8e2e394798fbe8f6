package epic.mychart.android.library.billing;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppConfig;

/**
 * Utility class for billing.
 */
public final class BillingUtils {

    /**
     * What a payment is for. Intents carry ordinal(), so the order of these constants matters.
     */
    public enum PaymentContext {
        BILL_PAYMENT, VISIT_PAYMENT, RX_REFILL
    }

    /**
     * Gets the name of the billing account type.
     * @param type The enum representing the name to get.
     * @return The id of the name of the billing account type.
     */
    public static int getAccountTypeName(BillSummary.BillingAccountType type) {
        // A null type throws NullPointerException from the switch. Any other type yields -1, which
        // is not a string resource id.
        switch (type) {
            case PB:
               return R.string.wp_billing_accounttype_pb;
            case HB:
                return R.string.wp_billing_accounttype_hb;
            default:
               return -1;
        }
    }

    /**
     * Gets the id of the resource to use for the given brand.
     * @param brand The brand to get the image resource.
     * @return The id of the resource.
     */
    public static int getImageResource(int brand) {
        // Brand codes 1 to 5 must stay in step with getCardTypeResId. 0 means no icon, and
        // callers check for it.
        switch (brand) {
        case 1:
            return R.drawable.wp_cardtype_visa;
        case 2:
            return R.drawable.wp_cardtype_mastercard;
        case 3:
            return R.drawable.wp_cardtype_american_express;
        case 4:
            return R.drawable.wp_cardtype_discover;
        case 5:
            return R.drawable.wp_cardtype_diners_club;
        default:
            return 0;
        }
    }

    /**
     * Returns the id of the string with the brands name.
     * @param id The id to get the string for, passed as a string.
     * @return The id of the brand name string.
     */
    public static int getCardTypeResId(String id) {
        // Throws NumberFormatException for a null or non-numeric id such as "visa". For example,
        // "3" maps to the Amex name.
        int brand = Integer.parseInt(id);
        switch (brand) {
            case 1:
                return R.string.wp_billing_cardbrandvisa;
            case 2:
                return R.string.wp_billing_cardbrandmastercard;
            case 3:
                return R.string.wp_billing_cardbrandamex;
            case 4:
                return R.string.wp_billing_cardbranddiscover;
            case 5:
                return R.string.wp_billing_cardbranddinersclub;
            default:
                return -1;
        }
    }

    /** Whether the organization's configuration turns billing off (BILLINGDISABLED), so no delivery that needs a payment is offered. */
    public static boolean isBillingDisabled() {
        Object val = WebServer.getCurrent().getSettings().get("BILLINGDISABLED");
        return val != null && AppConfig.isOn(val);
    }
}
