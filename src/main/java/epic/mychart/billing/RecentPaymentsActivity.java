/*
 * Shows the recent payments passed in by the launching intent as a list, with no network load.
 * onCreateInitialize reads the list as a parcelable ArrayList under PAYMENT_LIST and marks the
 * data ready, so doLoad has nothing to do. setupBasicLayout sets the title and binds the list to a
 * RecentPaymentListAdapter. packNonConfigurationInstance hands the same list object back on a
 * configuration change.
 */
package epic.mychart.billing;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;

import java.util.ArrayList;

/**
 * The activity to display a list of recent payments made to this account
 */
public class RecentPaymentsActivity extends TitledMyChartActivity 
{
	private boolean isDataLoaded;
	private boolean isDataDisplayed;
	private boolean isStateRestored;
	private RecentPaymentListAdapter paymentAdapter;
	private ArrayList<RecentPayment> paymentList;
	private ListView listView;
	
	/**
	 * Intent extra key; its value must be an ArrayList of RecentPayment parcelables.
	 */
	public static final String PAYMENT_LIST = "PaymentList";
	
	@Override
	public void onCreateInitialize(Bundle savedInstanceState) 
	{
		super.onCreateInitialize(savedInstanceState);		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{			
			paymentList = extras.getParcelableArrayList(PAYMENT_LIST);
		}
		
		// Set even when no extras were passed, so isDataReady reports true right after creation.
		isDataLoaded = true;
	}

	@Override
	protected int layoutID() 
	{
		return R.layout.recentpayments;
	}

	@Override
	protected void doLoad() 
	{		
	}

	private void setUpPaymentAdapter()
	{		
		paymentAdapter = new RecentPaymentListAdapter(this, R.layout.recentpaymentlistitem, paymentList);
		listView = (ListView)findViewById(R.id.RecentPayments_HeaderList);
		listView.setAdapter(paymentAdapter);
		listView.setItemsCanFocus(false);	
	}

	@Override
	protected void packInstanceState(Bundle savedInstanceState) 
	{		
	}

	@Override
	protected void unpackInstanceState(Bundle savedInstanceState) 
	{	
	}
	
	@Override
	protected Object packNonConfigurationInstance()
	{
		return paymentList;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected boolean unpackNonConfigurationInstance(Object data) 
	{
		if (data != null)
		{
			// Returns true only when a non-null list was restored. Otherwise isStateRestored keeps
			// its prior value, which is false on a new instance.
			paymentList = (ArrayList<RecentPayment>)data;
			if (paymentList != null)
				isStateRestored = true;
		}
		return isStateRestored;
	}

	@Override
	protected void setupBasicLayout() 
	{		
		TextView titleTextView = (TextView)findViewById(R.id.TitleBar_Title);
		titleTextView.setText(getString(R.string.billing_recentpaymentstitle));
		
		setUpPaymentAdapter();		
	}

	@Override
	protected void displayData() 
	{
		isDataDisplayed = true;
	}

	@Override
	protected boolean isDataDisplayed() 
	{
		return isDataDisplayed;
	}

	@Override
	protected boolean isDataReady() 
	{
		return isDataLoaded;
	}

}
