/*
 * Binds each BillSummary to a row of the billing list. getHolder looks up each row's child views
 * once into a ViewHolder, and setViewFromHolder fills them. A payment plan, when present, replaces
 * the outstanding balance as the headline amount, moves the balance to a separate line and changes
 * where the new-info marker aligns. Row clickability follows a feature flag chosen by account
 * type, and the pay button carries its BillSummary as its tag so a click handler can recover the
 * bill.
 */
package epic.mychart.billing;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * The list adapter for displaying the bills to the user.
 */
public class BillingListAdapter extends ListItemAdapter<BillSummary>
{
	public BillingListAdapter(Context context, List<BillSummary> items)
	{
		super(context, R.layout.billinglistitem, items);
	}

	@Override
	protected Object getHolder(View view)
	{
		ViewHolder holder = new ViewHolder();
		holder.newStatementOrLetter = view.findViewById(R.id.BillingListItem_NewLetterOrStatement);
		holder.title = (TextView) view.findViewById(R.id.BillingListItem_Title);
		holder.serviceArea = (TextView) view.findViewById(R.id.BillingListItem_SubTitle);
		holder.dueBy = (TextView) view.findViewById(R.id.BillingListItem_DueBy);
		holder.statementDate = (TextView) view.findViewById(R.id.BillingListItem_StatementDate);
		holder.outstandingBalance = (TextView) view.findViewById(R.id.BillingListItem_OutstandingBalance);
		holder.payButton = (Button) view.findViewById(R.id.BillingListItem_PayBillButton);
		holder.recentPayment = (TextView) view.findViewById(R.id.BillingListItem_RecentPayment);
		holder.overdue = (TextView) view.findViewById(R.id.BillingListItem_Overdue);
		holder.convertView = view;

		return holder;
	}

	@Override
	protected void setViewFromHolder(int position, BillSummary object, Object holder, Context context)
	{
		ViewHolder render = (ViewHolder) holder;

		// The account type selects which feature flag governs the row; any other type gets the
		// same clickable, background-free state as a disabled flag.
		switch (object.getBillingAccountType())
		{
			case PB:
				setRowClickable(render, "ACCOUNTDETAILS");
				break;
			case HB:
				setRowClickable(render, "HBACCOUNTDETAILS");
				break;
			case SBO:
				setRowClickable(render, "SBOACCOUNTDETAILS");
				break;
			default:
				render.convertView.setClickable(true);
				render.convertView.setBackgroundResource(0);
				break;
		}

		if (object.getHasNewInfo())
			render.newStatementOrLetter.setVisibility(View.VISIBLE);
		else
			render.newStatementOrLetter.setVisibility(View.INVISIBLE);

		render.title.setVisibility(View.VISIBLE);

		//payment plan takes precedence over the outstanding balance
		PaymentPlan paymentPlan = object.getPaymentPlan();
		if (paymentPlan != null)
		{
			// Unlike the details screen, the plan amount is shown whatever its value, even zero.
			render.title.setText(WPUtil.getFormattedCurrency(paymentPlan.getAmountDue()));

			String formattedDate;
			if (paymentPlan.isOverdue())
			{
				render.dueBy.setVisibility(View.GONE);
				render.overdue.setVisibility(View.VISIBLE);
			}
			else
			{
				render.overdue.setVisibility(View.GONE);
				render.dueBy.setVisibility(View.VISIBLE);
				formattedDate = WPDate.DateToString(this.context, paymentPlan.getNextPaymentDueDate(), WPDate.DateFormatType.DATE);
				render.dueBy.setText(context.getResources().getString(R.string.billing_accountsummaryamountdueby, formattedDate));
			}
		}
		else
		{
			render.overdue.setVisibility(View.GONE);
			render.dueBy.setVisibility(View.GONE);
			render.title.setText(WPUtil.getFormattedCurrency(object.getOutstandingBalance()));
		}

		render.serviceArea.setVisibility(View.VISIBLE);
		// SBO rows show the service area alone; PB rows add the PB label, and every other type
		// adds the HB label.
		if (object.getBillingAccountType() == BillSummary.BillingAccountType.SBO)
			render.serviceArea.setText(object.getAccount().getServiceAreaName());
		else if (object.getBillingAccountType() == BillSummary.BillingAccountType.PB)
			render.serviceArea.setText(context.getString(R.string.billing_serviceareaname, object.getAccount().getServiceAreaName(), this.context.getString(R.string.billing_accounttype_pb)));
		else
			render.serviceArea.setText(context.getString(R.string.billing_serviceareaname, object.getAccount().getServiceAreaName(), this.context.getString(R.string.billing_accounttype_hb)));

		Statement statement = object.getRecentStatement();
		if (statement != null)
		{
			render.statementDate.setText(context.getResources().getString(
				 R.string.billing_accountsummarystatementdate,
					WPUtil.getFormattedCurrency(statement.getBalance()),
					WPDate.DateToString(this.context, statement.getDate(), WPDate.DateFormatType.DATE)));
		}
		else
		{
			render.statementDate.setText(context.getResources().getString(R.string.billing_accountsummarynostatement));
		}

		RecentPayment recentPayment = object.getRecentPayment();
		// A payment without a date counts as no payment.
		if (recentPayment != null && recentPayment.getPaymentDate() != null)
		{
			render.recentPayment.setText(context.getResources().getString(R.string.billing_accountsummaryrecentpayment,
					WPUtil.getFormattedCurrency(recentPayment.getPaymentAmount()),
					WPDate.DateToString(this.context, recentPayment.getPaymentDate(), WPDate.DateFormatType.DATE)));
		}
		else
		{
			render.recentPayment.setText(context.getResources().getString(R.string.billing_accountsummarynopayment));
		}

		// addRule replaces the existing ALIGN_BOTTOM anchor on each bind, so the marker follows
		// whichever line ends the row.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) render.newStatementOrLetter.getLayoutParams();

		//align the new statement symbol with the bottom of the recent payment field if there is no payment plan
		if (paymentPlan == null)
		{
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, render.recentPayment.getId());
			render.newStatementOrLetter.setLayoutParams(layoutParams);

			render.outstandingBalance.setVisibility(View.GONE);
		}
		else
		{
			//align the new statement symbol with the bottom of the outstanding balance if there is a payment plan
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, render.outstandingBalance.getId());
			render.newStatementOrLetter.setLayoutParams(layoutParams);

			render.outstandingBalance.setVisibility(View.VISIBLE);
			render.outstandingBalance.setText(context.getResources().getString(R.string.billing_accountsummarybalance,
					WPUtil.getFormattedCurrency(object.getOutstandingBalance())));
		}

		if (object.isAcceptPayment())
		{
			render.payButton.setVisibility(View.VISIBLE);
			// The tag lets a shared click handler find which bill's button was pressed.
			render.payButton.setTag(object);
		}
		else
		{
			render.payButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A clickable row view consumes its own touches, so with no listener on it the list's item
	 * click does not fire. The flag being on therefore makes the row not clickable, letting the
	 * list handle taps, and adds the menu-item highlight background.
	 */
	private void setRowClickable(ViewHolder holder, String permissionID)
	{
		if (WPUtil.isFeatureEnabled(permissionID))
		{
			holder.convertView.setClickable(false);
			holder.convertView.setBackgroundResource(android.R.drawable.menuitem_background);
		}
		else
		{
			holder.convertView.setClickable(true);
			holder.convertView.setBackgroundResource(0);
		}
	}

	/**
	 * Caches one row's child views so binding needs no repeated findViewById calls.
	 */
	private static class ViewHolder
	{
		View convertView;
		View newStatementOrLetter;
		TextView title;
		TextView serviceArea;
		TextView dueBy;
		TextView statementDate;
		TextView outstandingBalance;
		TextView recentPayment;
		TextView overdue;
		Button payButton;
	}
}
