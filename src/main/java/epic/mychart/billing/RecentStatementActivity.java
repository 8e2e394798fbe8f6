/*
 * Lists PDF statements for one billing account given in the intent, or opens the only statement at
 * once when a single one is viewable. Opening a statement posts a billing/statement request,
 * writes the returned bytes to a file in external storage and starts a PDF viewer on that file. It
 * then posts a viewed-status update; on success the statement is marked viewed and its bill number
 * is added to readIDs, which finish returns to the caller. The single-statement shortcut in doLoad
 * fires only if setupBasicLayout has already set currentStatement. onDestroy deletes the saved
 * files once the activity is finishing.
 */
package epic.mychart.billing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDeviceUtil;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The activity for displaying recent statements
 */
public class RecentStatementActivity extends TitledMyChartActivity 
{
	private boolean isDataLoaded;
	private String billingAccountID;
	private BillSummary.BillingAccountType billingAccountType;
	/**
	 * Read from the intent. When true, the single-statement shortcut is skipped, the list is shown
	 * and the NonPDFAvailable text is made visible.
	 */
	private boolean hasUnviewableStatements;
	private Statement currentStatement;
	/**
	 * Random number text used in the saved file name "PDF_" + id + ".pdf". displayStatement
	 * rebuilds the same path from it, so it must not change between the download and the viewer
	 * launch.
	 */
	private String currentStatementID;
	/**
	 * Position of the statement being opened; a successful viewed-status response marks the entry
	 * at this index.
	 */
	private int statementIndex;
	private ArrayList<Statement> statementList;
	private RecentStatementListAdapter adapter;
	/**
	 * Being a set, opening the same statement twice reports its bill number once.
	 */
	private final Set<String> readIDs = new HashSet<String>(); //keeps a track of the statements that the user on this screen read

	private static final String FILEEXTENSION = ".pdf";
	/**
	 * Assigned when a download completes. displayStatement builds the file path from it, so it is
	 * null until the first download finishes.
	 */
	private File externalFilePath;
	
	public static final String STATEMENTS = "Statements";
	public static final String ACCOUNTID = "AccountID";
	public static final String ACCOUNTIDTYPE = "AccountIdType";
	public static final String HASUNVIEWABLESTATMENTS = "HasUnviewableStatements";
	/**
	 * Set together with the StatementLoadFailed extra when the download fails and the list holds a
	 * single statement.
	 */
	public static final int RESULT_CODE_STATEMENT_VIEWED_STATUS = RESULT_FIRST_USER;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			statementList = extras.getParcelableArrayList(STATEMENTS);
			billingAccountID = extras.getString(ACCOUNTID);
			// The account type arrives as an int extra (0 if absent) and is turned into its
			// decimal string for getEnum.
			billingAccountType = BillSummary.BillingAccountType.getEnum(Integer.toString(extras.getInt(ACCOUNTIDTYPE)));
			hasUnviewableStatements = extras.getBoolean(HASUNVIEWABLESTATMENTS);
		}	
	}

	@Override
	protected void onDestroy() 
	{
		// A configuration change destroys the activity without finishing it, so the saved PDFs are
		// kept in that case and removed only on a real exit.
		if (isFinishing()) 
		{
			WPDeviceUtil.deleteExternalFiles(this);
		}

		super.onDestroy();
	}
	
	@Override
	protected int layoutID() 
	{
		return R.layout.recentstatements;
	}

	@Override
	protected void doLoad() 
	{
		//If we've only got one statement, just go ahead and launch that one as well.
		if ((statementList.size() == 1) && !hasUnviewableStatements && currentStatement != null)
		{
			// With true, a storage problem shows an alert and then finishes the activity. It
			// returns before isDataLoaded is set.
			if (!canWriteToStorage(true))
			{
				return;
			}
			// LoadStatement checks storage again with finish false; the list path relies on that
			// check alone since item clicks call LoadStatement directly.
			LoadStatement(currentStatement);
		}

		isDataLoaded = true;
	}
	
	/**
	 * Returns true will external storage can be written to
	 * @param finish - Finishes this activity if true and there is a storage problem else displays an alert with ok button
	 */
	private boolean canWriteToStorage(boolean finish)
	{
		boolean isStorageOkay = false;
		
		// Availability is tested first, so a missing volume reports generic_nostorage even when
		// the writable check would also fail.
		boolean isStorageAvailable = WPDeviceUtil.isExternalStorageAvailable();
		boolean isStorageWritable = WPDeviceUtil.isExternalStorageWriteable();
		
		if (!isStorageAvailable)
		{
			if (finish)
			{
				displayOkAlertThenFinish(R.string.generic_nostorage);
			}
			else
			{
				displayOkAlert(R.string.generic_nostorage);
			}
		}
		else if (!isStorageWritable)
		{
			if (finish)
			{
				displayOkAlertThenFinish(R.string.generic_storagenotwritable);
			}
			else
			{
				displayOkAlert(R.string.generic_storagenotwritable);
			}
		}
		else
		{
			isStorageOkay = true;
		}
		
		return isStorageOkay;
	}
	
	/**
	 * The request to actually get the statement from the server
	 */
	private void LoadStatement(Statement statement)
	{
		if(!canWriteToStorage(false))
		{
			return;
		}
		
		WPAsyncTask<String> asyncTask = new WPAsyncTask<String> (this, new WPAsyncListener<String>()
				{
					@Override
					public void onTaskCompleted(String data) 
					{
						File newFile = null;
						
						externalFilePath = WPDeviceUtil.getExternalFilePath(RecentStatementActivity.this);
						// Creates the directory on first use. If createNewFile below throws, only
						// a toast with the exception message is shown and the write is still
						// attempted.
						if(!externalFilePath.exists())
						{
							externalFilePath.mkdirs();
						}
						
						newFile = new File(externalFilePath, "PDF_" + currentStatementID + FILEEXTENSION);

						try 
						{
							newFile.createNewFile();
						} 
						catch (IOException e1) 
						{
							Toast.makeText(RecentStatementActivity.this, e1.getMessage(), Toast.LENGTH_LONG).show();
						}

						try 
						{
							// The response XML becomes a BillingStatementResponse whose blob is
							// written whole to the file. close sits in finally so the stream is
							// released even if the write throws.
							BillingStatementResponse statementResponse = (BillingStatementResponse)WPXML.parseObject(data, "BillingStatementResponse", BillingStatementResponse.class);
							FileOutputStream fileOutputStream = new FileOutputStream(newFile);
							try
							{
								byte[] streamArray = statementResponse.getBlob();
								fileOutputStream.write(streamArray);
								fileOutputStream.flush();
							}
							finally
							{
								fileOutputStream.close();
							}

							isDataLoaded = true;
							displayStatement();//Launches the PDF app to display the saved file
						} 
						catch (OutOfMemoryError e)
						{
							// OutOfMemoryError is an Error, not an Exception, so it needs its own
							// catch to show the memory message instead of the generic loading
							// error.
							displayOkAlert(R.string.billing_insufficientmemoryerror);
						}
						catch (Exception e) 
						{
							displayOkAlert(R.string.billing_statementloadingerror);
						}
					}
	
					@Override
					public void onTaskFailed(WPCallInformation callInformation) 
					{
						// Only when the list holds one statement is StatementLoadFailed=true
						// placed on the result and true passed to handleFailedTask. Otherwise
						// false is passed and no result is set.
						if(statementList.size() == 1)
						{
							Intent i = new Intent();
							i.putExtra("StatementLoadFailed", true);
							setResult(RESULT_CODE_STATEMENT_VIEWED_STATUS, i);
							
							handleFailedTask(callInformation, true);
						}
						else
						handleFailedTask(callInformation, false);
					}
			
		});
		// The download shows WPAsyncTask's dialog, while the viewed-status update posts with it
		// turned off.
		asyncTask.setShowDialog(true);
		asyncTask.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
		String postString = buildXMLBody(statement);
		asyncTask.post("billing/statement", postString, false);
	}
			
	/**
	 * Builds the XML in the body for the Billing Statement Request
	 */
	private String buildXMLBody(Statement statement)
	{
		// The account type is sent as the enum's ordinal, so it depends on declaration order in
		// BillSummary.BillingAccountType. The closing tag is written by hand and must match the
		// root name given to writeRoot.
		return 
				WPXML.writeRoot("BillingStatementRequest", WPAsyncTask.Namespace.MyChart_2012_Service) + 
				WPXML.writeTag("BillingAccountID", billingAccountID) +
				WPXML.writeTag("BillingAccountType", Integer.toString(billingAccountType.ordinal())) +
				WPXML.writeTag("BillNumber", statement.getBillNumber()) +
				"</BillingStatementRequest>";
	}
	
	/**
	 * Sends a request to the server to update the "Statement Viewed" status
	 */
	private void updateStatementViewedStatus()
	{
	    WPAsyncTask<String> task = new WPAsyncTask<String>(this, new WPAsyncListener<String>()
		{
			@Override
			public void onTaskCompleted(String data)
			{
			    StatementViewedStatusResponse updateStatementViewedStatusResponse = (StatementViewedStatusResponse) WPXML.parseObject(data, "UpdateStatementViewedStatusResponse", StatementViewedStatusResponse.class);
			    // Only status 1 counts as success. Any other value, or a failed call, leaves the
			    // statement unmarked and out of readIDs.
			    if(updateStatementViewedStatusResponse.getStatus() == 1)
			    {
				// Uses statementIndex as it stands when the response arrives. The refresh is
				// skipped when no list adapter was created, as in the single-statement view.
				statementList.get(statementIndex).setViewed(true);
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				readIDs.add(statementList.get(statementIndex).getBillNumber());
			    }
				
			}

			@Override
			public void onTaskFailed(WPCallInformation callInformation)
			{					    
			}

		});
	    
	    task.setShowDialog(false);
	    task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
	    StringBuilder xml = new StringBuilder();
	    xml.append(WPXML.writeRoot("UpdateStatementViewedStatusRequest", WPAsyncTask.Namespace.MyChart_2012_Service))
	    .append(WPXML.writeTag("BillingAccountId", billingAccountID))
	    .append(WPXML.writeTag("StatementRecordId", currentStatement.getBillNumber()))
	    .append(WPXML.writeTag("BillingAccountType", Integer.toString(billingAccountType.ordinal())))
	    .append("</UpdateStatementViewedStatusRequest>");
	    task.post("billing/statement/updateviewedstatus", xml.toString(), false);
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
		// Nothing is kept across a configuration change; the statements come from the intent
		// extras again in onCreate.
		return null;
	}
	
	@Override
	protected boolean unpackNonConfigurationInstance(Object data) 
	{
		return false;
	}

	@Override
	protected void setupBasicLayout() 
	{
		TextView titleTextView = (TextView)findViewById(R.id.TitleBar_Title);
		titleTextView.setText(getString(R.string.billing_recentstatementstitle));
		boolean hasPBStatementDetailSecurity = true;
		
		// PB accounts need the PBSTMTDTL feature for statement detail; every other account type
		// counts as having it.
		if (billingAccountType == BillSummary.BillingAccountType.PB)
		{
			//Does this account have detail filter security
			if (!WPUtil.isFeatureEnabled("PBSTMTDTL"))
			{
				hasPBStatementDetailSecurity = false;
			}
		}
		
		// The shortcut needs at most one statement, no unviewable ones and detail access. For
		// example, a PB account with one statement but PBSTMTDTL off still gets the list, with
		// rows built without detail security.
		if (statementList.size() <= 1 && !hasUnviewableStatements && hasPBStatementDetailSecurity)
		{
			statementIndex = 0;
			currentStatement = statementList.get(0);
			Random rand = new Random();
			// nextInt() can be negative, giving a name such as PDF_-42.pdf, whereas the list path
			// uses nextInt(Integer.MAX_VALUE), which never is.
			currentStatementID = Integer.toString(rand.nextInt()); 
		}
		else
		{
			displayStatementListAdapter(hasPBStatementDetailSecurity);
		}

		// Applies to both layouts, the shortcut and the list.
		if (hasUnviewableStatements)
		{
			TextView tv = (TextView)findViewById(R.id.RecentStatements_NonPDFAvailable);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.billing_morewebstatements);
		}
	}
	
	private void displayStatementListAdapter(boolean hasPBStatementDetailSecurity) 
	{
		adapter = new RecentStatementListAdapter(this, R.layout.recentstatementlistitem, statementList, hasPBStatementDetailSecurity);
		ListView view = (ListView)findViewById(R.id.RecentStatments_HeaderList);
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) 
			{
				// The index and a new ID are set before LoadStatement so that the download's file
				// name and the later viewed-status update refer to this row.
				statementIndex = position;
				
				//Giving each statement a random string for file naming purposes. 
				Random rand = new Random();
				currentStatementID = Integer.toString(rand.nextInt(Integer.MAX_VALUE));
				
				currentStatement = statementList.get(position);
				LoadStatement(currentStatement);
			}
			
		});
		
		// The list counts as loaded once bound, so isDataReady reports true without any download.
		isDataLoaded = true;
	}
	
	/**
	 * This method is used to actually launch the PDF reader so that we can view the statement
	 */
	private void displayStatement() 
	{
		// Must match the name written in onTaskCompleted: the directory plus "PDF_" +
		// currentStatementID + ".pdf". If that file is absent, nothing happens.
		String path = externalFilePath + "/PDF_" + currentStatementID + FILEEXTENSION;
		File file = new File(path);
		if (file.exists()) 
		{
			Uri openUri = Uri.fromFile(file);
			Intent openFile = new Intent(Intent.ACTION_VIEW);
			openFile.setDataAndType(openUri, "application/pdf");
			openFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			try
			{
				startActivity(openFile);
				// The viewed-status update is posted only after the viewer starts. When no app
				// handles the PDF intent, ActivityNotFoundException skips it and shows an alert
				// instead.
				updateStatementViewedStatus();
				// In the single-statement case the activity finishes as soon as the viewer starts,
				// and readIDs is returned through finish.
				if(statementList.size() == 1 && !hasUnviewableStatements)
				{					
				    finish();
				}
			}
			catch (ActivityNotFoundException activityNotFound)
			{
				displayOkAlert(R.string.billing_nopdfviewererror);
			}
		}
	}

	@Override
	protected void displayData() 
	{
		// A non-empty list only needs its rows refreshed. An empty one falls back to
		// displayStatement, which does nothing until a downloaded file exists.
		if (statementList.size() > 0)
		{
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			displayStatement();
		}
	}

	@Override
	protected boolean isDataDisplayed() 
	{
		return false;
	}

	@Override
	protected boolean isDataReady() 
	{
		return isDataLoaded;
	}
	
	@Override
	public void finish()
	{
	    // The launching intent itself carries the result: the read bill numbers go in a String
	    // array under "readIDs", and an empty set gives an empty array.
	    Intent resultIntent = getIntent();
	    String[] idstring = readIDs.toArray(new String[0]);
	    resultIntent.putExtra("readIDs", idstring);
	    setResult(RESULT_OK, resultIntent);
	    super.finish();
	}
}
