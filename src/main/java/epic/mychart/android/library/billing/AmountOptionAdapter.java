/*
 * Supplies the rows for a spinner or list of payment amount choices. Each row is inflated once,
 * and its title and amount views are kept in a holder stored as the view's tag, so a recycled row
 * skips the view lookups. A row shows the option's name and either its formatted currency amount
 * or, when the option has no amount, the text last set through setOtherAmountText. A null entry in
 * the list hides both text views.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ActivityUtil;

import java.util.List;

public class AmountOptionAdapter extends BaseAdapter implements SpinnerAdapter
{
    private final List<AmountOption> paymentAmountList;
    private final Activity activity;
    /**
     * Starts empty, so a row for an option without an amount shows blank text until
     * setOtherAmountText is called.
     */
    private String otherAmountText = "";

    public AmountOptionAdapter(List<AmountOption> paymentAmountList, Activity activity)
    {
        this.paymentAmountList = paymentAmountList;
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return paymentAmountList.size();
    }

    @Override
    public AmountOption getItem(int position)
    {
        return paymentAmountList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every position returns 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * The amount typed for the "other amount" option, shown on its row.
     */
    public void setOtherAmountText(String otherAmountText)
    {
        // Rows already drawn keep their old text until getView runs again for them.
        this.otherAmountText = otherAmountText;
    }

    private static class ViewHolder
    {
        TextView title;
        TextView amount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.wp_bil_amount_list_item, null);

            holder.title = convertView.findViewById(R.id.AmountOption_Title);
            holder.amount = convertView.findViewById(R.id.AmountOption_Amount);

            // The holder stored as the tag is what the else branch below reads back from a
            // recycled row.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        AmountOption payAmount = paymentAmountList.get(position);

        if (payAmount != null)
        {
            // Visibility is reset because a recycled row may have been hidden earlier by a null
            // entry.
            holder.title.setVisibility(View.VISIBLE);
            holder.amount.setVisibility(View.VISIBLE);
            holder.title.setText(payAmount.getName());

            // A null amount marks the row that shows the typed "other amount" text instead of a
            // formatted value.
            if (payAmount.getAmount() != null)
                holder.amount.setText(ActivityUtil.formatCurrency(payAmount.getAmount()));
            else
                holder.amount.setText(otherAmountText);
        }
        else
        {
            holder.title.setVisibility(View.GONE);
            holder.amount.setVisibility(View.GONE);
        }

        return convertView;
    }
}
