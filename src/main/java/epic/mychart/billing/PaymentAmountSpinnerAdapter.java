package epic.mychart.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.utilities.WPUtil;

import java.util.List;

public class PaymentAmountSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private final List<PaymentAmountListItem> paymentAmountList;
    private final Activity activity;

    public PaymentAmountSpinnerAdapter(List<PaymentAmountListItem> paymentAmountList, Activity activity)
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
    public PaymentAmountListItem getItem(int position)
    {
        return paymentAmountList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports ID 0, so rows are identified only by position.
        return 0;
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

        // Rows are recycled: a new view stores its ViewHolder in the tag, and a reused view gets
        // it back without new lookups.
        if (convertView == null)
        {
            holder = new ViewHolder();
            // Inflated without a parent, so the layout root's layout parameters are not applied.
            convertView = activity.getLayoutInflater().inflate(R.layout.paymentamountlistitem, null);

            holder.title = (TextView)convertView.findViewById(R.id.PaymentAmountListItem_Title);
            holder.amount = (TextView)convertView.findViewById(R.id.PaymentAmountListItem_Amount);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        PaymentAmountListItem payAmount = paymentAmountList.get(position);

        if (payAmount != null)
        {
            holder.title.setText(payAmount.getName());

            // A null amount clears the text so a recycled row does not keep the previous item's
            // amount.
            if (payAmount.getAmount() != null)
                holder.amount.setText(WPUtil.getFormattedCurrency(payAmount.getAmount()));
            else
                holder.amount.setText("");
        }
        else
        {
            // A null list entry hides both text views instead of showing text.
            holder.title.setVisibility(View.GONE);
            holder.amount.setVisibility(View.GONE);
        }

        return convertView;
    }
}
