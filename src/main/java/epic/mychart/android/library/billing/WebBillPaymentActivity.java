package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The web billing page on which the patient pays a visit's copay, for the visit's CSN, or chooses the card that pays a
 * refill.
 */
public class WebBillPaymentActivity extends JavaScriptWebViewActivity
{
    /** The card-selection page's path: guessed, as the sources name none. */
    private static final String CARD_SELECTION_PATH = "billing/payment/cardselection";

    public static Intent createIntent(Context context, String csn)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("WebBillPaymentActivity#csn", csn);
        return intent;
    }

    /** The card-selection page for a refill's payment, for the pharmacy's department and the card chosen so far. */
    public static Intent getCardSelectionIntent(Context context, String departmentId, String cardId)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("WebBillPaymentActivity#departmentId", departmentId);
        intent.putExtra("WebBillPaymentActivity#cardId", cardId);
        return intent;
    }

    @Override
    protected void loadContent()
    {
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);
        title = getString(R.string.wp_billing_visit_payment_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> queryParams = new ArrayList<>();
        String departmentId = intent.getStringExtra("WebBillPaymentActivity#departmentId");
        if (departmentId != null) {
            title = getString(R.string.wp_medicationrefill_paymentMethod);
            queryParams.add(new Parameter("departmentId", departmentId));
            queryParams.add(new Parameter("cardId", intent.getStringExtra("WebBillPaymentActivity#cardId")));
            loadWebSession(CARD_SELECTION_PATH, queryParams, true);
            return;
        }
        queryParams.add(new Parameter("csn", intent.getStringExtra("WebBillPaymentActivity#csn")));
        loadWebSession(DeepLinkFeatureIdentifier.VISIT_PAYMENT.getFeatureString(), queryParams, true);
    }

    /** The card chosen on the card-selection page (its ID, last digits, brand and expiry in the page's query) goes back to the refill. */
    @Override
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        String cardId = uri.getQueryParameter("PaymentCardID");
        if (cardId != null) {
            CreditCard card = new CreditCard();
            card.setEvpID(Integer.parseInt(cardId));
            card.setLastFourDigits(uri.getQueryParameter("LastFourDigits"));
            Category brand = new Category();
            brand.setIdText(uri.getQueryParameter("Brand"));
            card.setBrand(brand);
            card.setExpirationMonth(uri.getQueryParameter("ExpirationMonth"));
            card.setExpirationYear(uri.getQueryParameter("ExpirationYear"));
            setActivityResult(true, new Intent().putExtra("success", true).putExtra("SelectedCard", card));
        }
        super.onWorkflowCompleteAndClose(uri);
    }

    @Override
    protected void onWorkflowComplete(Uri uri)
    {
        // The payment is made; the page stays open.
        setActivityResult(true, new Intent().putExtra("CopayPaymentMade", true));
    }
}
