/*
 * Binds each RecentPayment in a list to a row. getHolder looks up the row's four text views, and
 * setViewFromHolder fills them for the item at each position.
 */
package epic.mychart.billing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * The list item adapter for displaying recent payments
 */
public class RecentPaymentListAdapter extends ListItemAdapter<RecentPayment>
{
	public RecentPaymentListAdapter(Context context,
			int textViewResourceID, List<RecentPayment> objects) 
	{
		super(context, textViewResourceID, objects);
	}

	@Override
	protected Object getHolder(View convertView) 
	{
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView)convertView.findViewById(R.id.RecentPaymentListItem_Title);
		holder.subTitle = (TextView)convertView.findViewById(R.id.RecentPaymentListItem_SubTitle);
		holder.date = (TextView)convertView.findViewById(R.id.RecentPaymentListItem_PaymentDate);
		holder.paymentAmount = (TextView)convertView.findViewById(R.id.RecentPaymentListItem_PaymentAmount);
		return holder;
	}

	@Override
	protected void setViewFromHolder(int position, RecentPayment item,
			Object holder, Context context) 
	{
		ViewHolder viewHolder = (ViewHolder)holder;
		
		// The title shows the payment date in date format, and the view held as date shows the
		// payment source. The amount goes through WPUtil's currency formatting.
		viewHolder.title.setText(WPDate.DateToString(this.context, item.getPaymentDate(), WPDate.DateFormatType.DATE)); 
		viewHolder.subTitle.setText(item.getPaymentDescription());
		viewHolder.date.setText(item.getPaymentSource());
		viewHolder.paymentAmount.setText(WPUtil.getFormattedCurrency(item.getPaymentAmount()));
	}
	
	/**
	 * Keeps the views found in getHolder so setViewFromHolder can set them without looking them up
	 * again.
	 */
	private static class ViewHolder
	{
		TextView title;
		TextView subTitle;
		TextView date;
		TextView paymentAmount;
	}

}
