package epic.mychart.testresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.general.CustomStrings;
import epic.mychart.messages.ComposeActivity;
import epic.mychart.messages.MessageRecipient;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shows one test result's details, fetched using the "id" and "dat" extras. The fetched object
 * survives configuration changes as the non-configuration instance, and the displayed flag
 * survives in the instance state bundle.
 */
public class TestResultDetailActivity extends TitledMyChartActivity {

	private static final String STATE_ISDATADISPLAYED = "idd";
	
	private TestResultDetail testDetail;
	private View loader;
	
	private boolean isInstanceStateRestored;
	private boolean isNonConfigStateRestored;
	private boolean isDataLoaded;
	private boolean isDataDisplayed;
	
	/**
	 * The launching intent must carry extras. getExtras() returns null when there are none, and
	 * the next line would then throw.
	 */
	public void doLoad() {
		//get test id from passed bundle
		Bundle extras = getIntent().getExtras();
		String id = extras.getString("id");
		String dat = extras.getString("dat");
		
		//set up and perform test detail call
		WPAsyncTask<TestResultDetail> task = new WPAsyncTask<TestResultDetail>(this, new WPAsyncListener<TestResultDetail>() {
			public void onTaskCompleted(TestResultDetail data) {
				//save test detail object
				TestResultDetail previousDetail = testDetail;
				testDetail = data;
				isDataLoaded = true;
				
				//render the data
				if (!isDataDisplayed() || previousDetail == null) {
					displayData();
				}
			}

			public void onTaskFailed(WPCallInformation wpCall) {
				handleFailedTask(wpCall, true);
			}
		});
		task.setShowDialog(false);
		// The order of the parameters, id and then dat, is part of the call.
		task.getObject("testDetail", new String[]{id, dat}, TestResultDetail.class, "TestDetail");
	}
	
	protected int layoutID() {
		return R.layout.testdetail;
	}

	/**
	 * Only the displayed flag goes into the bundle. The result object itself travels through
	 * packNonConfigurationInstance.
	 */
	protected void packInstanceState(Bundle outInstanceState) {
		outInstanceState.putBoolean(STATE_ISDATADISPLAYED, this.isDataDisplayed);
	}

	protected void unpackInstanceState(Bundle inInstanceState) {
		this.isDataDisplayed = inInstanceState.getBoolean(STATE_ISDATADISPLAYED);
		isInstanceStateRestored = true;
	}

	protected Object packNonConfigurationInstance() {
		return testDetail;
	}

	/**
	 * A null object leaves the restored flag false, so isDataReady stays false until a fresh load
	 * completes.
	 */
	protected boolean unpackNonConfigurationInstance(Object data) {
		testDetail = (TestResultDetail)data;
		if (testDetail != null) {
			isNonConfigStateRestored = true;
		}
		return isNonConfigStateRestored;
	}
	
	protected void setupBasicLayout() {
		//set title
		((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.TestResultsTitle, getString(R.string.testresults_title)));
		
		//setup loader
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflating with a root attaches the loading layout to TestDetail_Root and returns that
		// root, so findViewById searches the attached layout for the container.
		loader = inflater.inflate(R.layout.loadingdialog, ((ViewGroup)findViewById(R.id.TestDetail_Root))).findViewById(R.id.Loading_Container);
	}

	/**
	 * The views must be built before the flag is set. setListeners also expects the compose view
	 * to exist in the layout.
	 */
	protected void displayData() {
		setupDetailedLayout();
		setListeners();		
		isDataDisplayed = true;
	}

	protected boolean isDataDisplayed() {
		return isDataDisplayed;
	}

	protected boolean isDataReady() {
		// Restored instance state alone is not enough, because without the object there is nothing
		// to show. A fresh load alone is enough.
		return (isInstanceStateRestored && isNonConfigStateRestored) || isDataLoaded;
	}
	
	private void setListeners() {
		findViewById(R.id.TestDetail_Compose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchMessage();
			}
		});
	}
	
	/**
	 * Only reachable through the compose link, which is shown only when MEDICALADVICE is enabled
	 * and the test has at least one recipient.
	 */
	private void launchMessage() {
		//used for composing a new message to recipients of the test
		ArrayList<MessageRecipient> providers = testDetail.getRecipients().getObjectList();
		String testName = testDetail.getName();
		String testDate = WPDate.DateToString(this, testDetail.getResultDate());
		String messageSubject = String.format(getString(R.string.testdetail_composesubject), testName);
		String messageBody;
		// An empty formatted date selects the body without a date. Otherwise isResultTimeNull
		// chooses between date only and date plus time.
		if (testDate.length() == 0) {
			//no date, just use the name
			messageBody = getString(R.string.testdetail_composebodynodate, testName);
		} else {
			if (testDetail.getIsResultTimeNull()) {
				//have only the date
				messageBody = getString(R.string.testdetail_composebodydateonly, testName, testDate);
			} else {
				//have both the date and time
				String testTime = WPDate.DateToString(this, testDetail.getResultDate(), WPDate.DateFormatType.TIME);
				messageBody = getString(R.string.testdetail_composebody, testDetail.getName(), testDate, testTime);			
			}
		}
		
		Intent intent = new Intent(this, ComposeActivity.class);
		intent.putExtra("fromActivity", 2);
		intent.putExtra("extras_body", messageBody);
		intent.putExtra("extras_providers", providers);
		intent.putExtra("extras_subject", messageSubject);		
		startActivity(intent);
	}
	
	private void setupDetailedLayout() {
		//setup parent layout
		findViewById(R.id.TestDetail_Parent).setVisibility(View.VISIBLE);
		//hide the loader
		loader.setVisibility(View.GONE);

		//test title
		TextView title = (TextView)findViewById(R.id.TestDetail_Title);
		title.setText(testDetail.getName());
		//this needs to be selected so it "marquees", assuming it is long enough
		title.setSelected(true);
		
		//test date
		if (testDetail.getResultDate() != null) {
			TextView date = (TextView)findViewById(R.id.TestDetail_Date);
			date.setText(WPDate.DateToString(this, testDetail.getResultDate()));
		}
			
		// Becomes true once any section is added. The first section added gets setIsFirst, and if
		// no section is added the no-info message is shown. Sections appear in a fixed order: more
		// data, comments, note, components, narrative, impression, status.
		boolean hasData = false;
		
		//setup layout inflater - all custom views use this
		LayoutInflater inflater = this.getLayoutInflater();
		ViewGroup parentLayout = (ViewGroup)findViewById(R.id.TestDetail_ParentLayout);
		
		// Shows only a notice that more data exists, never the ECG, scans or transcriptions
		// themselves. Each level of the transcription list is null-checked, and an empty list does
		// not count.
		if (testDetail.isECG() || testDetail.hasScans() || (testDetail.getTranscriptions() != null && testDetail.getTranscriptions().getObjectList() != null && testDetail.getTranscriptions().getObjectList().size() > 0)) {			
			TextView moreData = (TextView)inflater.inflate(R.layout.testdetailssectiontext, null);
			moreData.setText(R.string.testdetail_moredata);
			
			TestDetailSectionView moreDataView = new TestDetailSectionView(this, getResources().getString(R.string.testdetail_moredatatitle), moreData);			
			
			parentLayout.addView(moreDataView);
			// Called unconditionally because this is always the first section that can be added.
			moreDataView.setIsFirst();
			hasData = true;
		}
		

		//doctor's comment(s)
		if (testDetail.hasComments()) {
			TestDetailSectionView commentSection = new TestDetailSectionView(this, CustomStrings.get(CustomStrings.StringType.DoctorsCommentHeader, getResources().getString(R.string.testdetail_commenttitle)));
			
			// One testcomment layout is inflated per comment, in list order.
			for (TestComment thisComment : testDetail.getComments().getObjectList()) {
				//setup individual comment layout
				LinearLayout commentLayout = (LinearLayout)inflater.inflate(R.layout.testcomment, null);
	
				//setup comment text
				TextView commentText = (TextView)commentLayout.findViewById(R.id.TestComment_Comment);
				commentText.setText(thisComment.getText());
				
				//setup viewed by text
				TextView viewedText = (TextView)commentLayout.findViewById(R.id.TestComment_ViewedBy);
				Date viewedDate = thisComment.getViewedDate();
				// Visibility is set in both branches, so a comment without a viewed date never
				// shows the viewed line.
				if (viewedDate != null) {
					String strDate = WPDate.DateToString(getApplicationContext(), viewedDate);
					String strTime = WPDate.DateToString(getApplicationContext(), viewedDate, WPDate.DateFormatType.TIME);
					String strDisplay = String.format(getString(R.string.testdetail_commmentviewed), strDate, strTime);
					viewedText.setText(strDisplay);
					viewedText.setVisibility(View.VISIBLE);
				} else {
					viewedText.setVisibility(View.GONE);
				}
				
				commentSection.addViewToContents(commentLayout);
			}			
				
			parentLayout.addView(commentSection);
			
			//set spacing to the top if this is the first section, as the border on the top needs to be picked up for the previous section
			if (!hasData) {
				commentSection.setIsFirst();
			}	
			hasData = true;
		}
		
		//result note section
		if (testDetail.getResultNote().length() > 0) {
			TextView resNote = (TextView)inflater.inflate(R.layout.testdetailssectiontext, null);
			resNote.setText(testDetail.getResultNote());
			
			TestDetailSectionView resNoteView = new TestDetailSectionView(this, getResources().getString(R.string.testdetail_notetitle), resNote);
			
			parentLayout.addView(resNoteView);
			
			//set spacing to the top if this is the first section, as the border on the top needs to be picked up for the previous section
			if (!hasData) {
				resNoteView.setIsFirst();
			}	
			hasData = true;
		}
			
		if (testDetail.hasComponents()) {
			//component list section
			TestDetailComponentTableView componentList = new TestDetailComponentTableView(this, testDetail.getComponents());
			TestDetailSectionView componentListView = new TestDetailSectionView(this, getResources().getString(R.string.testdetail_componentstitle), componentList);
			
			parentLayout.addView(componentListView);
			
			//set spacing to the top if this is the first section, as the border on the top needs to be picked up for the previous section
			if (!hasData) {
				componentListView.setIsFirst();
			}
			hasData = true;
		}
		
		//narrative section
		if (testDetail.getNarrative().length() > 0) {
			TextView narrative = (TextView)inflater.inflate(R.layout.testdetailssectiontext, null);
			narrative.setText(testDetail.getNarrative());
			
			TestDetailSectionView narrativeView = new TestDetailSectionView(this, getResources().getString(R.string.testdetail_narrativetitle), narrative);
			
			parentLayout.addView(narrativeView);
			
			//set spacing to the top if this is the first section, as the border on the top needs to be picked up for the previous section
			if (!hasData) {
				narrativeView.setIsFirst();
			}	
			hasData = true;
		}
		
		//impression section
		if (testDetail.getImpression().length() > 0) {
			TextView impression = (TextView)inflater.inflate(R.layout.testdetailssectiontext, null);
			impression.setText(testDetail.getImpression());
			
			TestDetailSectionView impressionView = new TestDetailSectionView(this, getResources().getString(R.string.testdetail_impressiontitle), impression);
			
			parentLayout.addView(impressionView);

			//set spacing to the top if this is the first section, as the border on the top needs to be picked up for the previous section
			if (!hasData) {
				impressionView.setIsFirst();
			}	
			hasData = true;
		}
		
		//status section
		if (testDetail.getStatus().length() > 0) {
			TextView status = (TextView)inflater.inflate(R.layout.testdetailssectiontext, null);
			status.setText(testDetail.getStatus());
			
			TestDetailSectionView statusView = new TestDetailSectionView(this, getResources().getString(R.string.testdetail_statustitle), status);
			
			parentLayout.addView(statusView);

			//set spacing to the top if this is the first section, as the border on the top needs to be picked up for the previous section
			if (!hasData) {
				statusView.setIsFirst();
			}
			hasData = true;
		}
		
		if (!hasData) {
			//display no data message
			findViewById(R.id.TestDetail_NoInfo).setVisibility(View.VISIBLE);
		}
	
		// The navigation bar is hidden when it would hold neither the ordering provider nor the
		// compose link.
		boolean isFooterDataPresent = false;
		
		//ordered by provider data
		String provider = testDetail.getOrderedBy();
		if (provider != null && provider.length() > 0) {
			TextView orderedText = (TextView)findViewById(R.id.TestDetail_OrderedByProvider);
			orderedText.setText(provider);
			isFooterDataPresent = true;
		} else {
			//no provider name, hide label and field
			((TextView)findViewById(R.id.TestDetail_OrderedByProviderLabel)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.TestDetail_OrderedByProvider)).setVisibility(View.GONE);
		}
		
		//compose box
		if (WPUtil.isFeatureEnabled("MEDICALADVICE")
				&& testDetail.getRecipients().getObjectList().size() != 0) {
			//show compose link
			findViewById(R.id.TestDetail_Compose).setVisibility(View.VISIBLE);
			isFooterDataPresent = true;
		}
				
		if(!isFooterDataPresent)
			findViewById(R.id.TestDetail_NavigationBar).setVisibility(View.GONE);
	}
	
}
