/*
 * Shows the user's current bills in a sectioned list, with a footer that invites paperless signup.
 * doLoad fetches a BillingAccountsSummary in the background; on success it stores the result in
 * summary and calls displayData, which builds the list and sets the footer from the summary's
 * paperless status. The views that displayData and updatePaperlessFooter use are found in
 * setupBasicLayout, so that must run first. Tapping a bill opens the detail screen, and what child
 * screens send back arrives in onActivityResult, which either reloads or updates the paperless
 * status held in summary.
 */
package epic.mychart.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customadapters.SectionListAdapter;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;

import java.util.ArrayList;

/**
 * The Billing Activity displays the current user's existing bills
 */
public class BillingActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener
{
    /**
     * Built in displayData only when at least one bill exists; until then it is null, which
     * onItemClick treats as a count of -1.
     */
    private BillingListAdapter currentBillAdapter;
    private RecentStatementListAdapter pastBillAdapter;
    /**
     * Holds the titled sections shown in the list and is rebuilt on every displayData, so
     * onItemClick positions always resolve against the adapter on screen.
     */
    private SectionListAdapter sectionAdapter;

    /**
     * Starts empty, then is replaced by the loaded result or by the instance carried over a
     * configuration change; paperless updates are written into it.
     */
    private BillingAccountsSummary summary = new BillingAccountsSummary();
    private ListView view;
    private View loader;

    /**
     * Set when a summary survives a configuration change; either this or isDataLoaded makes
     * isDataReady true.
     */
    private boolean isStateRestored;
    private boolean isDataLoaded;
    private boolean isDataDisplayed;

    private RelativeLayout paperlessSignup;
    private Button signupButton;

    /**
     * These codes let onActivityResult tell which child screen is answering.
     */
    private static final int REQUEST_CODE_BILL_DETAILS = 1;
    private static final int REQUEST_CODE_BILL_PAYMENT = 2;
    private static final int REQUEST_CODE_PAPERLESS_SIGNUP = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_BILL_DETAILS)
        {
            if (data != null)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                {
                    // A payment or a read statement changes the bills, so the whole summary is
                    // refetched with the dialog shown; the reload's displayData then redraws the
                    // footer from the fresh paperless status.
                    if ((extras.getBoolean("AccountPaymentMade")) || (extras.getBoolean("StatementRead")))
                    {
                        // Tell the caller that the bills changed
                        setResult(102);
                        doLoad(true);
                    }
                    else
                    {
                        // All updates to the paperless status will come from BillingDetails if it was updated there
                        parsePaperlessResponse(extras, false);
                    }
                }
            }
        }
        else if (requestCode == REQUEST_CODE_BILL_PAYMENT)
        {
            // Only result code 101 with the payment flag set triggers a reload; any other outcome
            // leaves the list as it is.
            if ((resultCode == 101) && (data != null))
            {
                Bundle extras = data.getExtras();
                if ((extras != null) && extras.getBoolean("AccountPaymentMade"))
                {
                    doLoad(true);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_PAPERLESS_SIGNUP)
        {
            // activity returned from the paperless signup screen
            if (data != null)
            {
                Bundle extras = data.getExtras();
                // Result code 100 and the success flag must both be present before the status is
                // parsed and the toast is allowed.
                if ((resultCode == 100) && (extras != null) && extras.getBoolean("PaperlessSignupSuccess"))
                {
                    parsePaperlessResponse(extras, true);
                }
            }
        }
    }

    /**
     * Takes all of the data returned from either paperless signup or the BillingDetail and updates the paperless status
     *
     * @param extras the {@link Bundle} with all of the resulting extras
     * @param showPaperlessSuccessToast {@code boolean} Show the success toast
     */
    private void parsePaperlessResponse(Bundle extras, boolean showPaperlessSuccessToast)
    {
        // Any exception here is swallowed, leaving summary and the footer unchanged.
        try
        {
            PaperlessStatus newStatus = PaperlessStatus.getEnum(extras.getString("PaperlessStatus"));
            // The footer is redrawn only on a real change; for example, going from Declined to
            // SignedUp hides it.
            if (newStatus != summary.getPaperlessStatus())
            {
                summary.setPaperlessStatus(newStatus);
                updatePaperlessFooter(newStatus);
            }

            // This check uses the new status alone, so the toast appears even when the status was
            // already SignedUp.
            if ((newStatus == PaperlessStatus.SignedUp) && showPaperlessSuccessToast)
            {
                Toast.makeText(this, getString(R.string.billing_paperlesssignupsuccessmessage), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            //Just ignore the case where the extras didn't contain any data.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int layoutID()
    {
        return R.layout.billingaccounts;
    }

    @Override
    public void doLoad()
    {
        doLoad(false);
    }

    /**
     * Loads billing data.
     *
     * @param forceRefresh {@code boolean} Indicates whether the loading dialog should be shown.
     */
    public void doLoad(boolean forceRefresh)
    {
        // On completion the summary is replaced wholesale before displaying; on failure the error
        // goes to handleFailedTask with true.
        WPAsyncTask<BillingAccountsSummary> task = new WPAsyncTask<>(this, new WPAsyncListener<BillingAccountsSummary>()
        {
            public void onTaskCompleted(BillingAccountsSummary data)
            {
                summary = data;
                isDataLoaded = true;
                displayData();
            }

            public void onTaskFailed(WPCallInformation data)
            {
                handleFailedTask(data, true);
            }
        });
        // forceRefresh affects only whether the dialog shows; the request is the same either way,
        // and the plain doLoad passes false.
        task.setShowDialog(forceRefresh);
        task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        // Requests billing/billsandstatements in the 2012 service namespace and parses the reply
        // into a BillingAccountsSummary.
        task.getObject("billing/billsandstatements", null, BillingAccountsSummary.class, "BillsAndStatementsSummary", false);
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {

    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {

    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        // Hands the loaded summary to the next instance across a configuration change;
        // unpackNonConfigurationInstance receives it.
        return summary;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object old)
    {
        // A null value means nothing was carried over, so isStateRestored stays false and false is
        // returned.
        if (old != null)
        {
            summary = (BillingAccountsSummary)old;
            isStateRestored = true;
        }

        return isStateRestored;
    }

    @Override
    protected void setupBasicLayout()
    {
        LayoutInflater inflater = getLayoutInflater();
        // The loading layout is inflated into the root view; loader keeps its Loading_Container,
        // which displayData hides.
        loader = inflater.inflate(R.layout.loadingdialog, (ViewGroup)findViewById(R.id.BillingAccount_Root)).findViewById(R.id.Loading_Container);

        TextView title = (TextView)findViewById(R.id.TitleBar_Title);
        // The title is looked up in CustomStrings under BillingTitle, with the
        // billing_accountstitle resource passed as the second argument.
        title.setText(CustomStrings.get(CustomStrings.StringType.BillingTitle, getString(R.string.billing_accountstitle)));

        paperlessSignup = (RelativeLayout)findViewById(R.id.BillingAccounts_Paperless);
        signupButton = (Button)findViewById(R.id.BillingAccounts_PaperlessSignup);

        view = (ListView)findViewById(R.id.BillingAccounts_AccountsHeaderList);
        view.setOnItemClickListener(this);
        // A placeholder that is not attached to the list; displayData creates the adapter that is
        // actually shown.
        sectionAdapter = new SectionListAdapter(this, false);
        // Lets focusable widgets inside rows take focus instead of only whole rows.
        view.setItemsCanFocus(true);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // A missing adapter counts as -1, so the range checks below fail for it.
        int currentBillsCount = (currentBillAdapter == null ? -1 : currentBillAdapter.getCount()),
            pastBillsCount = (pastBillAdapter == null ? -1 : pastBillAdapter.getCount());

        // Position 0 is the current-bills title, so with 3 bills, positions 1 to 3 open details.
        if ((position > 0) && (position <= currentBillsCount))
        {
            startBillingDetailActivity(position);
        }
        else if ((position > 0) && (position <= (currentBillsCount + pastBillsCount + 1))) // +1 for the title of the first section
        {
            // With 3 current bills, position 5 gives 5 - (3 + 2) = 0, the first past statement,
            // skipping both section titles.
            int pastBillIndex = (position - (currentBillsCount + 2));
            openRecentStatementActivity(pastBillIndex);
        }
    }

    /**
     * Opens the BillingDetailActivity corresponding to the {@link BillSummary} at the given position.
     *
     * @param position {@code int} The position of the {@link BillSummary}.<br/>
     * Precondition: the BillSummary object is the underlying adapter.
     */
    private void startBillingDetailActivity(int position)
    {
        // The raw list position, title row included, goes straight to sectionAdapter.getItem; this
        // local shadows the field, hence this.summary below.
        BillSummary summary = (BillSummary) sectionAdapter.getItem(position);

        Intent intent = new Intent(this, BillingDetailsActivity.class);
        intent.putExtra("SelectBill", summary);
        // The paperless status ID is sent only when it is known; the cancel flag is always sent.
        if (this.summary.getPaperlessStatus() != null)
        {
            intent.putExtra("PaperlessStatus", this.summary.getPaperlessStatus().getID());
        }
        intent.putExtra("PaperlessAllowCancel", this.summary.isAllowCancelPaperless());
        startActivityForResult(intent, REQUEST_CODE_BILL_DETAILS);
    }

    /**
     * @param view The {@link View} must have its tag set to a {@link BillSummary} object
     */
    public void startBillPaymentActivity(View view)
    {
        // The bill comes from the clicked view's tag, so any view wired to this method must carry
        // one.
        BillSummary summary = (BillSummary)view.getTag();
        Intent intent = new Intent(this, BillPaymentActivity.class);
        // The payment context travels as its ordinal int.
        intent.putExtra("PaymentContext", BillPaymentActivity.PaymentContext.BillPayment.ordinal());
        intent.putExtra("SelectBill", summary);
        startActivityForResult(intent, REQUEST_CODE_BILL_PAYMENT);
    }

    /**
     * Opens the pastBills selected by the user
     * @param position The position of the item in the underlying adapter.
     */
    @SuppressWarnings("unused")
    private void openRecentStatementActivity(int position)
    {
    }

    @Override
    protected void displayData()
    {
        loader.setVisibility(View.GONE);
        // A fresh adapter on each call keeps repeated loads from stacking duplicate sections.
        sectionAdapter = new SectionListAdapter(this, false);
        
        // If there is no bills list at all, no section is added and no empty message is shown; an
        // empty list shows the empty message instead.
        if (summary.getBills() != null)
        {
            ArrayList<BillSummary> accounts = summary.getBills().getObjectList();
            if (accounts.size() > 0)
            {
                currentBillAdapter = new BillingListAdapter(this, accounts);
                sectionAdapter.addList(getString(R.string.billing_currentbillssectiontitle), currentBillAdapter);
            }
            else
            {
                findViewById(R.id.BillingAccounts_Empty).setVisibility(View.VISIBLE);
            }
        }
        
        sectionAdapter.notifyDataSetChanged();
        view.setAdapter(sectionAdapter);
        // The footer follows whatever paperless status the current summary holds.
        updatePaperlessFooter(summary.getPaperlessStatus());

        isDataDisplayed = true;
    }

    /**
     * Shows or hides the paperless signup footer depending on the user's paperless status
     */
    private void updatePaperlessFooter(PaperlessStatus paperlessStatus)
    {
        // The footer is hidden first, so any status other than Declined or NoResponse, including
        // null, leaves it hidden.
        paperlessSignup.setVisibility(View.GONE);
        if ((paperlessStatus == PaperlessStatus.Declined) || (paperlessStatus == PaperlessStatus.NoResponse))
        {
            paperlessSignup.setVisibility(View.VISIBLE);
            // The listener is set each time the footer is shown, replacing any earlier one.
            signupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                	Intent intent = new Intent(BillingActivity.this, PaperlessSignupActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PAPERLESS_SIGNUP);
                }
            });
        }
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return isDataDisplayed;
    }

    @Override
    protected boolean isDataReady()
    {
        // Data is ready either from a carried-over summary or from a finished load.
        return isStateRestored || isDataLoaded;
    }
}
