/*
 * Shows one billing account's details. The bill passed in the starting intent fills the account
 * header. A background post to billing/accountdetails returns XML, which is parsed into the
 * details that fill the amount, statement, recent-payment and paperless sections. Buttons open the
 * payment, recent-payment, statement and paperless-signup screens, and onActivityResult folds
 * their results back into local state, reloading after a payment. Extras the caller should see (a
 * payment made, a statement read, a new paperless status) are added to the starting intent, which
 * finish returns as the result; setupBasicLayout and doLoad dereference currentAccount and
 * currentBill, which only onCreateInitialize sets.
 */
package epic.mychart.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPParcelableList;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity used to display detailed information regarding a user's billing account summary information.
 */
public class BillingDetailsActivity extends TitledMyChartActivity implements View.OnClickListener
{
	/**
	 * Intent extra key for the BillSummary parcelable this screen shows; the same key forwards the
	 * bill to BillPaymentActivity.
	 */
	public static final String SELECTED_BILL = "SelectBill";

	/**
	 * Extra key for the paperless status string: read on entry, read again from a signup result,
	 * and written back by finish when the status changed.
	 */
	public static final String PAPERLESS_STATUS = "PaperlessStatus";
	/**
	 * Boolean extra in the signup screen's result; the returned status is applied only when this
	 * is true.
	 */
	private static final String PAPERLESS_SIGNUP_SUCCESSFUL = "PaperlessSignupSuccess";
	public static final String PAPERLESS_ALLOW_CANCEL = "PaperlessAllowCancel";

	/**
	 * Request codes that let onActivityResult tell the three launched screens apart.
	 */
	private static final int REQUEST_CODE_PAPERLESS_SIGNUP = 1;
	private static final int REQUEST_CODE_BILL_PAYMENT = 2;
	private static final int REQUEST_CODE_STATEMENTS = 3;

	/**
	 * Reported through isDataDisplayed(); set at the end of every displayData call.
	 */
	private boolean isDataDisplayed;
	/**
	 * Reported through isDataReady(); set only after a response has been parsed and displayed.
	 */
	private boolean isDataLoaded;
	/**
	 * Null until the first response is parsed; while null, displayData fills only the account
	 * type, pay button and paperless parts.
	 */
	private BillingAccountDetails details;
	private Account currentAccount;
	private BillSummary currentBill;
	/**
	 * Null when the extra is absent or the lookup throws, and in that case updatePaperlessSection
	 * leaves the paperless views untouched.
	 */
	private PaperlessStatus paperlessStatus;
	private boolean allowPaperlessCancel;
	private TextView isPaperlessView;
	private boolean isUSLocale;
	private Button paperlessButton;
	/**
	 * Set by a successful cancel or signup; finish then adds the new status ID to the result.
	 */
	private boolean paperlessStatusChanged;
	/**
	 * The intent that started this activity, reused as the result so the original extras go back
	 * along with any that are added here.
	 */
	private Intent resultIntent;
	/**
	 * Container of the inflated loading layout; hidden when data is displayed or a paperless
	 * cancel completes.
	 */
	private View loader;

	@Override
	protected int layoutID()
	{
		return R.layout.billingaccountdetails;
	}

	@Override
	public void onCreateInitialize(Bundle savedInstanceState)
	{
		super.onCreateInitialize(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// currentAccount comes from the bill, so both stay null when no bill was passed.
			currentBill = extras.getParcelable(SELECTED_BILL);
			if (currentBill != null)
				currentAccount = currentBill.getAccount();
			try
			{
				// Any exception from the lookup leaves the status null rather than failing
				// creation.
				paperlessStatus = PaperlessStatus.getEnum(extras.getString(PAPERLESS_STATUS));
			}
			catch (Exception ex)
			{
				paperlessStatus = null;
			}
			allowPaperlessCancel = extras.getBoolean(PAPERLESS_ALLOW_CANCEL);

			// Checked once; non-US locales get alternate button backgrounds in displayData.
			isUSLocale = WPLocale.isUSLocale();
		}
	}

	@Override
	protected void doLoad()
	{
		doLoad(false);
	}

	/**
	 * Posts the request; only on success is the response parsed and displayed, after which
	 * isDataLoaded is set. showDialog is false for the first load, where the inline loader shows
	 * progress, and true for the reload after a payment.
	 */
	private void doLoad(boolean showDialog)
	{
		WPAsyncTask<String> task = new WPAsyncTask<String>(this, new WPAsyncListener<String>()
		{
			@Override
			public void onTaskCompleted(String response)
			{
				details = WPXML.parseObject(response, "BillingAccountDetailsResponse", BillingAccountDetails.class);

				displayData();
				isDataLoaded = true;
			}

			@Override
			public void onTaskFailed(WPCallInformation callInfo)
			{
				handleFailedTask(callInfo, true);
			}
		});
		task.setShowDialog(showDialog);
		task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
		StringBuilder xml = new StringBuilder();
		// The account type goes out as its enum ordinal, so reordering the BillingAccountType
		// constants changes what the server receives.
		xml.append(WPXML.writeRoot("BillingAccountDetailsRequest", WPAsyncTask.Namespace.MyChart_2012_Service))
			.append(WPXML.writeTag("BillingAccountId", currentBill.getAccount().getId()))
			.append(WPXML.writeTag("BillingAccountType", Integer.toString(currentBill.getBillingAccountType().ordinal())))
			.append("</BillingAccountDetailsRequest>");
		task.post("billing/accountdetails", xml.toString(), false);
	}

	/**
	 * Nothing is packed, so after recreation the activity works only from its intent extras.
	 */
	@Override
	protected void packInstanceState(Bundle outState)
	{

	}

	@Override
	protected void unpackInstanceState(Bundle inState)
	{
	}

	@Override
	protected Object packNonConfigurationInstance()
	{
		return null;
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object nonConfigInstance)
	{
		return false;
	}

	@Override
	protected void setupBasicLayout()
	{
		resultIntent = getIntent();

		// show a transparent loading dialog
		LayoutInflater vi = getLayoutInflater();
		ViewGroup root = (ViewGroup) findViewById(R.id.BillingAccountDetails_Root);
		// Because a root is passed, inflate attaches the loading layout inside the root view and
		// returns that root, so the container lookup searches the whole screen.
		View v = vi.inflate(R.layout.loadingdialog, root);
		loader = v.findViewById(R.id.Loading_Container);

		TextView title = (TextView) findViewById(R.id.TitleBar_Title);
		title.setText(CustomStrings.get(CustomStrings.StringType.BillingTitle, getString(R.string.billing_accountdetailstitle)));

		title = (TextView) findViewById(R.id.BillingAccountDetails_Title);
		title.setText(currentAccount.getPatientName());

		title = (TextView) findViewById(R.id.BillingAccountDetails_AccountNumber);
		title.setText(getString(R.string.billing_accountnumber, currentAccount.getId()));

		title = (TextView) findViewById(R.id.BillingAccountDetails_ServiceArea);
		title.setText(currentAccount.getServiceAreaName());

		isPaperlessView = (TextView) findViewById(R.id.BillingAccountDetails_PapaerlessLabel);
	}

	/**
	 * Sets the paperless button to match the current status and rebinds its listener; runs on each
	 * display and after every status change. Declined or NoResponse shows a signup button.
	 * SignedUp shows a cancel button when cancelling is allowed, and otherwise hides the button
	 * and shows the enrolled label. Any other status leaves visibility as it was.
	 */
	private void updatePaperlessSection()
	{
		if (paperlessStatus != null)
		{
			paperlessButton = (Button) findViewById(R.id.BillingAccountDetails_PaperlessButton);
			if (paperlessStatus == PaperlessStatus.Declined || paperlessStatus == PaperlessStatus.NoResponse)
			{
				paperlessButton.setText(R.string.billing_accountdetailspaperlesssignup);
				paperlessButton.setVisibility(View.VISIBLE);
			}
			else if (paperlessStatus == PaperlessStatus.SignedUp)
			{
				if (allowPaperlessCancel)
				{
					paperlessButton.setText(R.string.billing_accountdetailspaperlesscancel);
					paperlessButton.setVisibility(View.VISIBLE);
					isPaperlessView.setVisibility(View.GONE);
				}
				else
				{
					paperlessButton.setVisibility(View.GONE);
					isPaperlessView.setVisibility(View.VISIBLE);
				}
			}

			// The listener reads the fields at click time, so a later status change takes effect
			// at once; a SignedUp account without cancel permission does nothing on click.
			paperlessButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (paperlessStatus == PaperlessStatus.SignedUp && allowPaperlessCancel)
					{
						displayPaperlessCancelAlert();
					}
					else if (paperlessStatus == PaperlessStatus.Declined || paperlessStatus == PaperlessStatus.NoResponse)
					{
						Intent i = new Intent(BillingDetailsActivity.this, PaperlessSignupActivity.class);
						startActivityForResult(i, REQUEST_CODE_PAPERLESS_SIGNUP);
					}
				}
			});
		}
	}

	/**
	 * Asks for confirmation. Yes posts a status update with a blocking progress dialog. Only when
	 * that post succeeds is the status changed locally, the section refreshed and a toast shown;
	 * No just cancels the dialog.
	 */
	private void displayPaperlessCancelAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.paperlessbilling_cancelpopuptitle));
		builder.setMessage(R.string.paperlessbilling_confirmcancelpopupmessage)
			.setCancelable(true)
			.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id)
				{
					WPAsyncTask<String> task = new WPAsyncTask<String>(BillingDetailsActivity.this, new WPAsyncListener<String>()
					{
						@Override
						public void onTaskCompleted(String response)
						{
							paperlessStatusChanged = true;
							// The local status becomes Declined, so the button turns back into a
							// signup button and finish reports this status.
							paperlessStatus = PaperlessStatus.Declined;
							updatePaperlessSection();
							loader.setVisibility(View.GONE);
							Toast.makeText(BillingDetailsActivity.this, getString(R.string.billing_paperlesssignupcancelmessage), Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}

						@Override
						public void onTaskFailed(WPCallInformation callInfo)
						{
							handleFailedTask(callInfo, true);
						}
					});
					task.setShowDialog(true);
					task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
					StringBuilder xml = new StringBuilder();
					xml.append(WPXML.writeRoot("UpdatePaperlessStatusRequest", WPAsyncTask.Namespace.MyChart_2012_Service))
						.append(WPXML.writeTag("NewStatus", "2"))
						.append("</UpdatePaperlessStatusRequest>");
					task.post("billing/paperless/updatestatus", xml.toString(), false);
				}
			})
			.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		builder.show();
	}

	/**
	 * Handles the pay, recent-payments and statements buttons, which displayData binds to this
	 * listener only when they have something to act on.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.BillingAccountDetails_PayButton:
				Intent i = new Intent(this, BillPaymentActivity.class);
				i.putExtra(SELECTED_BILL, currentBill);
				// Request code 2 equals REQUEST_CODE_BILL_PAYMENT, so a 101 result from the
				// payment screen triggers the reload in onActivityResult.
				startActivityForResult(i, 2);
				break;
			case R.id.BillingAccountDetails_RecentPaymentsButton:
				i = new Intent(this, RecentPaymentsActivity.class);
				// Bound only when the payment list is non-empty, so details and its list exist
				// here.
				i.putParcelableArrayListExtra("PaymentList", details.getRecentPayments().getObjectList());
				startActivity(i);
				break;
			case R.id.BillingAccountDetails_StatementsButton:
				WPParcelableList<Statement> statements = details.getStatements();
				// Viewable statements open the statement screen; with none viewable but unviewable
				// ones available, an OK alert is shown instead.
				if (statements != null && statements.getObjectList().size() > 0)
				{
					openRecentStatement();
				}
				else if (details.isUnviewableStatementsAvailable())
				{
					displayOkAlert(R.string.billing_accountdetailsunviewstatavailable);
				}
			default:
				break;
		}
	}

	/**
	 * Passes the statements, the unviewable flag, and the account ID and type ordinal. The readIDs
	 * in the result are matched against bill numbers in onActivityResult.
	 */
	private void openRecentStatement()
	{
		Intent intent = new Intent(this, RecentStatementActivity.class);
		intent.putParcelableArrayListExtra("Statements", details.getStatements().getObjectList());
		intent.putExtra("HasUnviewableStatements", details.isUnviewableStatementsAvailable());

		intent.putExtra("AccountID", currentAccount.getId());
		intent.putExtra("AccountIdType", currentBill.getBillingAccountType().ordinal());
		startActivityForResult(intent, REQUEST_CODE_STATEMENTS);
	}

	@Override
	protected void displayData()
	{
		// The loader and the amount area trade places the moment data is shown.
		loader.setVisibility(View.GONE);
		LinearLayout amountLayout = (LinearLayout) findViewById(R.id.BillingAccountDetails_AmountLayout);
		amountLayout.setVisibility(View.VISIBLE);

		TextView paymentDue;
		// -1 means no name resource exists for this account type, so the label is hidden instead.
		int resourceID = BillingUtils.getAccountTypeName(currentBill.getBillingAccountType());
		TextView accountType = (TextView) findViewById(R.id.BillingAccountDetails_AccountType);
		if (resourceID != -1)
		{
			accountType.setText(resourceID);
		}
		else
		{
			accountType.setVisibility(View.GONE);
		}

		paymentDue = (TextView) findViewById(R.id.BillingAccountDetails_PaymentDue);
		// Hidden until an amount is chosen below; it stays hidden when details is null.
		paymentDue.setVisibility(View.GONE);

		if (currentBill.isAcceptPayment())
		{
			Button payNow = (Button) findViewById(R.id.BillingAccountDetails_PayButton);
			if (!isUSLocale)
				payNow.setBackgroundResource(R.drawable.btn_payment_selector_world);

			payNow.setVisibility(View.VISIBLE);
			payNow.setOnClickListener(this);
		}

		updatePaperlessSection();

		if (details != null)
		{
			PaymentPlan paymentPlan = details.getPaymentPlan();
			if (paymentPlan != null)
			{
				// A plan with a positive amount due shows that amount as the headline, an overdue
				// or due-by line, and the total balance on its own line. For example, 50.00 due
				// against a 400.00 balance shows 50.00 and a total line with 400.00. A missing,
				// zero or negative plan amount falls back to the outstanding balance alone.
				if (paymentPlan.getAmountDue() != null && paymentPlan.getAmountDue().compareTo(BigDecimal.ZERO) > 0)
				{
					paymentDue.setText(WPUtil.getFormattedCurrency(paymentPlan.getAmountDue()));
					if (paymentPlan.isOverdue())
					{
						TextView overdue = (TextView) findViewById(R.id.BillingAccountDetails_Overdue);
						overdue.setVisibility(View.VISIBLE);
					}
					else
					{
						TextView dueBy = (TextView) findViewById(R.id.BillingAccountDetails_DueBy);
						dueBy.setVisibility(View.VISIBLE);
						dueBy.setText(getString(R.string.billing_accountsummaryamountdueby, WPDate.DateToString(this, paymentPlan.getNextPaymentDueDate(),
								WPDate.DateFormatType.DATE)));
					}

					TextView outstandingBalance = (TextView) findViewById(R.id.BillingAccountDetails_TotalDue);
					outstandingBalance.setText(getString(R.string.billing_accountdetailstotalamountdue,
							WPUtil.getFormattedCurrency(details.getOutstandingBalance())));
					outstandingBalance.setVisibility(View.VISIBLE);
				}
				else
				{
					paymentDue.setText(WPUtil.getFormattedCurrency(details.getOutstandingBalance()));
				}
			}
			else
			{
				paymentDue.setText(WPUtil.getFormattedCurrency(details.getOutstandingBalance()));
			}

			paymentDue.setVisibility(View.VISIBLE);

			WPParcelableList<Statement> statements = details.getStatements();
			Button statementButton = (Button) findViewById(R.id.BillingAccountDetails_StatementsButton);
			// With the feature on: viewable statements make the button clickable, labelled
			// generically for several statements or when unviewable ones exist, and with the
			// single statement's date otherwise. Only unviewable statements give a gray
			// web-statements button, and none at all disables it.
			if (details.isRecentStatementsEnabled())
			{
				statementButton.setVisibility(View.VISIBLE);
				if (statements != null && statements.getObjectList().size() > 0)
				{
					statementButton.setOnClickListener(this);
					if (statements.getObjectList().size() > 1 || details.isUnviewableStatementsAvailable())
					{
						statementButton.setText(R.string.billing_accountdetailsstatements);
					}
					else
					{
						statementButton.setText(getString(R.string.billing_accountdetailsstatement, (WPDate.DateToString(getBaseContext(), statements.getObjectList().get(0).getDate(), WPDate.DateFormatType.DATE))));
					}
				}
				else if (details.isUnviewableStatementsAvailable())
				{
					Resources res = statementButton.getResources();
					statementButton.setBackgroundDrawable(res.getDrawable(R.drawable.statementbuttongray));
					statementButton.setText(R.string.billing_accountdetailswebstatements);
					statementButton.setOnClickListener(this);
				}
				else
				{
					statementButton.setEnabled(false);
					statementButton.setText(R.string.billing_accountdetailsnostatements);
				}
			}
			else
			{
				statementButton.setVisibility(View.GONE);
			}

			Button button = (Button) findViewById(R.id.BillingAccountDetails_RecentPaymentsButton);
			if (!isUSLocale)
				button.setBackgroundResource(R.drawable.recent_payment_selector_world);

			// Shown only when the feature flag is on; an empty or missing payment list disables
			// the button and relabels it.
			if (WPUtil.isFeatureEnabled("ACCOUNTRECENTPAYMENTS"))
			{
				WPParcelableList<RecentPayment> payments = details.getRecentPayments();
				button.setVisibility(View.VISIBLE);
				if (payments != null && payments.getObjectList().size() > 0)
				{
					button.setOnClickListener(this);
				}
				else
				{
					button.setText(R.string.billing_accountdetailsnorecentpayments);
					button.setEnabled(false);
				}
			}
			else
			{
				button.setVisibility(View.GONE);
			}
		}

		isDataDisplayed = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_BILL_PAYMENT)
		{
			// A 101 result marks the payment on the result and reloads with a dialog. displayData
			// redraws from the current details right away and again when the reload response
			// arrives.
			if (resultCode == 101)
			{
				resultIntent.putExtra("AccountPaymentMade", true);
				doLoad(true);
				displayData();
			}
		}
		else if (requestCode == REQUEST_CODE_PAPERLESS_SIGNUP)
		{
			if (data != null)
			{
				Bundle extras = data.getExtras();
				// A status that fails to parse is ignored, keeping the old status and leaving the
				// change flag unset.
				if (extras != null && extras.getBoolean(PAPERLESS_SIGNUP_SUCCESSFUL))
				{
					try
					{
						paperlessStatus = PaperlessStatus.getEnum(extras.getString(PAPERLESS_STATUS));
						paperlessStatusChanged = true;
						updatePaperlessSection();
						// The toast appears only when the returned status is SignedUp.
						if (paperlessStatus == PaperlessStatus.SignedUp)
							Toast.makeText(BillingDetailsActivity.this, getString(R.string.billing_paperlesssignupsuccessmessage), Toast.LENGTH_LONG).show();
					}
					catch (Exception e)
					{
						//ignore paperless status update
					}
				}
			}
		}
		else if (requestCode == REQUEST_CODE_STATEMENTS)
		{
			if (data != null)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					// The array goes into a set for lookups. Any read ID flags StatementRead on
					// the result, and each statement whose bill number matches is marked viewed in
					// details, so later uses of details see it as viewed.
					String[] stringIDs = extras.getStringArray("readIDs");
					HashSet<String> readIDs = new HashSet<String>();
					for (String stringID : stringIDs)
					{
						readIDs.add(stringID);
					}

					if (readIDs.size() > 0)
						resultIntent.putExtra("StatementRead", true);

					//mark statements as read in the list
					ArrayList<Statement> statements = details.getStatements().getObjectList();
					for (Statement statement : statements)
					{
						if (readIDs.contains(statement.getBillNumber()))
							statement.setViewed(true);
					}
				}
			}
		}
	}

	/**
	 * Adds the status ID only when it changed here, and always returns RESULT_OK with the starting
	 * intent plus any extras added along the way.
	 */
	@Override
	public void finish()
	{
		if (paperlessStatusChanged)
			resultIntent.putExtra(PAPERLESS_STATUS, paperlessStatus.getID());

		setResult(RESULT_OK, resultIntent);
		super.finish();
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
