package epic.mychart.medications;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.customobjects.WPCategory;
import epic.mychart.utilities.WPString;

import java.util.List;

/**
 * The list adapter for payment options. If the payment option has a name, use the name. Otherwise, the credit card
 * option uses the default name for credit card, and any other unnamed option is hidden.
 */
public class MedRefillPaymentOptionsListAdapter extends ListItemAdapter<WPCategory>
{
    /**
     * Creates a new MedRefillPaymentOptionsListAdapter.
     *
     * @param context The context the adapter is created from
     * @param paymentOptions The list of values that are displayed in the list view.
     */
    public MedRefillPaymentOptionsListAdapter(Context context, List<WPCategory> paymentOptions)
    {
        // setView casts each row to TextView, so this layout's root must be a TextView.
        super(context, R.layout.singlechoicelistitem, paymentOptions);
    }

    /**
     * Should set the data for the view.
     *
     * @param position The position in the list of the view to set.
     * @param paymentOption The category for the view.
     * @param view The view to set.
     */
    @Override
    protected void setView(int position, WPCategory paymentOption, View view)
    {
        // A non-blank name always wins. Otherwise ID "2" gets the generic credit card label, and
        // any other option is hidden. getID() must not be null.
        String paymentName = paymentOption.getName();
        if (!WPString.isNullOrWhiteSpace(paymentName))
        {
            ((TextView)view).setText(paymentName);
        }
        else if (paymentOption.getID().equals("2"))
        {
            paymentName = getContext().getResources().getString(R.string.medicationrefill_paymentMethodCreditCard);
            ((TextView)view).setText(paymentName);
        }
        else
        {
            ((TextView)view).setVisibility(View.GONE);
        }
    }
}
