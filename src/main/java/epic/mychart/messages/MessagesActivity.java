/*
 * Shows the inbox as a growable list that is paged from the server. `doRefresh` empties the list
 * and requests the first page with cursor "-1". `getNextPage` requests further pages using the
 * `nextMessage` cursor that each response returns, and once `doLoadMore` is false the list is
 * marked done. `isLoading` stops a second refresh while one is running. Across configuration
 * changes, the messages and refresh time travel in a `StorageContainer`, and the cursor and scroll
 * position travel in the `Bundle`. Opening a message hands the list and paging state to
 * `MessageBodyActivity`, whose result replaces them.
 */
package epic.mychart.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.MyChartActivity;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.custominterfaces.GrowableListActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.GrowableListView;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.GrowableListener;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessagesActivity extends TitledMyChartActivity implements GrowableListActivity
{
	//CLASS
	private static final int MAX_MESSAGES = 25;
	
	private MessageListAdapter adapter;
	private ArrayList<Message> messageList;
	/**
	 * Request code for opening a message; `onActivityResult` acts only on results carrying this
	 * code.
	 */
	private final int READ_MESSAGES;
	/**
	 * Paging cursor sent to "inboxList". "-1" is the value for a fresh first page, both here and
	 * in `doRefresh`.
	 */
	private String nextMessage;
	private boolean doLoadMore;
	/**
	 * Also exposed through `getLoading`; it is cleared only by `sendTask`'s success callback.
	 */
	private final AtomicBoolean isLoading;
	private View loader;
	private GrowableListView growableListView;
	private TextView refreshView;
	private Date refreshedDate;
	private boolean isDataLoaded;
	
	//SAVE STATE
	public static final String KEY_POSITION_INFO = "PositionInfo";
	public static final String KEY_LOAD_MORE = "LoadMore";
	
	private boolean isInstanceStateRestored;
	private int listPosition;
	private int listOffset;
	
	private boolean isNonConfigStateRestored;
	
	//CONSTRUCTOR
	public MessagesActivity()
	{
		messageList = new ArrayList<Message>(MAX_MESSAGES);
		READ_MESSAGES = 1;
		nextMessage = "-1";
		doLoadMore = true;
		isLoading = new AtomicBoolean(false);
	}
	
	//MYCHARTACTIVITY
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent();
		// Sets the default result, 103. Later a refresh, a delete or a change of alerts replaces
		// it with 102.
		setResult(103, intent);
	}
	
	@Override
	protected int layoutID()
	{
		return R.layout.messages;
	}
	
	//GROWABLELISTACTIVITY
	@Override
	public AtomicBoolean getLoading()
	{
		return isLoading;
	}

	@Override
	public void doLoad()
	{
		doRefresh();
	}

	@Override
	public MyChartActivity getActivity()
	{
		return this;
	}
	
	//INSTANCE STATE
	protected void packInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("PARCEL_MESSAGES_NEXTMESSAGE", nextMessage);
		savedInstanceState.putBoolean("PARCEL_MESSAGES_DOLOADMORE", doLoadMore);
		// Saves the first visible row and the pixel top of its view, so `setupBasicLayout` can
		// restore the scroll. Each value falls back to 0 when the list or its first child does not
		// exist.
		savedInstanceState.putInt("PARCEL_MESSAGES_POSITION", growableListView != null ? growableListView.getFirstVisiblePosition() : 0);
		savedInstanceState.putInt("PARCEL_MESSAGES_OFFSET", (growableListView != null && growableListView.getChildAt(0) != null) ? growableListView.getChildAt(0).getTop() : 0);
	}
	
	protected void unpackInstanceState(Bundle savedInstanceState)
	{
		nextMessage = savedInstanceState.getString("PARCEL_MESSAGES_NEXTMESSAGE");
		doLoadMore = savedInstanceState.getBoolean("PARCEL_MESSAGES_DOLOADMORE");
		listPosition = savedInstanceState.getInt("PARCEL_MESSAGES_POSITION");
		listOffset = savedInstanceState.getInt("PARCEL_MESSAGES_OFFSET");
		// Marks the first half of the state that `isDataReady` needs.
		isInstanceStateRestored = true;
	}
	
	protected Object packNonConfigurationInstance()
	{
		StorageContainer nonConfig = null;
		
		try
		{
			// The container copies the list; any exception leaves it null, so no data is retained
			// and the screen reloads.
			nonConfig = new StorageContainer(messageList, refreshedDate);
		}
		catch(Exception e)
		{}
		
		return nonConfig;
	}
	

	protected boolean unpackNonConfigurationInstance(Object nonConfig)
	{
		if(nonConfig != null)
		{
			messageList = ((StorageContainer)nonConfig).messageList;
			// Only a non-null list counts as restored; the refresh time is taken either way.
			if(messageList != null)
				isNonConfigStateRestored = true;
			refreshedDate = ((StorageContainer) nonConfig).refreshedDate;
		}
		
		return isNonConfigStateRestored;
	}
	
	//UI
	@Override
	protected void setupBasicLayout()
	{
		LayoutInflater inflater = getLayoutInflater();
		loader = inflater.inflate(R.layout.loadingdialog, (ViewGroup)findViewById(R.id.Messages_Root)).findViewById(R.id.Loading_Container);
		((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.MessagesTitle, getString(R.string.messages_title)));
		
		// The adapter keeps this list reference, so later changes must be made in place (`clear`,
		// `addAll`, `remove`) and never by reassigning the field.
		adapter = new MessageListAdapter(this, messageList);
		growableListView = (GrowableListView)findViewById(R.id.Messages_MessageHeadersList);
		growableListView.setEmptyView(findViewById(R.id.Messages_EmptyView));
		growableListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				openMessage(position);
			}
		});
		refreshView = (TextView)findViewById(R.id.Messages_RefreshTime);
		registerForContextMenu(growableListView);
		growableListView.setOnScrollListener(new GrowableListener(this));
		growableListView.setAdapter(adapter);
		// Restores the saved scroll position; on a fresh start this is row 0 at offset 0.
		growableListView.setSelectionFromTop(listPosition, listOffset);
		
		setupListeners();
		updateLoadMoreButton();
	}
	
	@Override
	protected void displayData()
	{
		loader.setVisibility(View.GONE);
		findViewById(R.id.Messages_Parent).setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		if(refreshedDate != null)
			refreshView.setText(String.format(getString(R.string.messages_refreshedat), 
					WPDate.DateToString(this, refreshedDate, WPDate.DateFormatType.TIME)));
		updateLoadMoreButton();
		switchRefreshEnabled(true);
	}

	@Override
	protected boolean isDataDisplayed()
	{
		return false;
	}
	
	@Override
	protected boolean isDataReady()
	{
		// True only when both the `Bundle` and the retained list came back, or after a load has
		// succeeded. For example, if only the `Bundle` came back, this is false and the data is
		// fetched again.
		return (isInstanceStateRestored && isNonConfigStateRestored) || isDataLoaded;
	}
	
	private void setRefreshTime()
	{	
		refreshedDate = new Date();
		refreshView.setText(String.format(getString(R.string.messages_refreshedat), 
				WPDate.DateToString(this, refreshedDate, WPDate.DateFormatType.TIME)));
	}
	
	private void setupListeners()
	{
		// The compose button is made visible only when the "MEDICALADVICE" feature is enabled.
		if(WPUtil.isFeatureEnabled("MEDICALADVICE"))
		{
			findViewById(R.id.Messages_ComposeButton).setVisibility(View.VISIBLE);
			findViewById(R.id.Messages_ComposeButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MessagesActivity.this, ComposeActivity.class);
					startActivity(intent);
				}
			});
		}
		
		findViewById(R.id.Messages_RefreshButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refresh stays disabled until `displayData` re-enables it after the load.
				switchRefreshEnabled(false);
				doRefresh();
			}
		});
	}
	
	//CONTEXT MENU
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean toReturn = false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId())
		{
		case R.id.MessagesMenu_Delete:
			deleteMessage(info.position);
			toReturn = true;
			break;
		case R.id.MessagesMenu_Open:
			openMessage(info.position);
			toReturn = true;
			break;
		default:
			toReturn = super.onContextItemSelected(item);
		}
		
		return toReturn;
	}
	
	//ACTIVITY RESULTS AND TASK LISTENERS AND TASKS
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The list is replaced in place so the adapter, which holds the same list object, sees the
		// messages and paging state returned by `MessageBodyActivity`.
		if(requestCode == READ_MESSAGES && resultCode == Activity.RESULT_OK)
		{
			MessageBodyActivity.OutputObject oo = new MessageBodyActivity.OutputObject(intent);
			messageList.clear();
			messageList.addAll(oo.getMessages());
			nextMessage = oo.getNextMessage();
			doLoadMore = oo.isDoLoadMore();
			boolean changeAlerts = oo.isChangeAlerts();
			final int position = oo.getPositionIndex();
		
			if(changeAlerts)
			{
				Intent tmpIntent = new Intent();
				setResult(102, tmpIntent);
			}
			
			adapter.notifyDataSetChanged();
			
			if(position >= 0)
			{
				//Restores the selection once the list view has processed the update.
				growableListView.post(new Runnable()
				{
					@Override
					public void run()
					{
						growableListView.setSelectionFromTop(position, 10);
					}
				});
			}
		}
	}
	
	//OTHER METHODS
	private void doRefresh()
	{
		// Only a caller that flips the flag from false to true runs the refresh; a second tap
		// while loading does nothing.
		if(isLoading.compareAndSet(false, true))
		{
			//Resets all values.
			messageList.clear();
			adapter.notifyDataSetChanged();
			nextMessage = "-1";
			doLoadMore = true;
			loader.setVisibility(View.VISIBLE);
			findViewById(R.id.Messages_Parent).setVisibility(View.GONE);
			//Sends task.
			growableListView.addFooter();
			sendTask();
			// The refresh time is stamped when the request is sent, not when the response arrives.
			setRefreshTime();
			setResult(102);
		}
	}
	
	private void deleteMessage(int position)
	{
		final Message message = adapter.getItem(position);
		// Only messages that are read and have no incomplete task are deleted. Otherwise the alert
		// shown is for an unread message first, then for a pending task.
		if(message.getRead() && !message.getHasIncompleteTask())
		{
			final String xml = buildXml(message);
			WPAsyncTask<String> task = new WPAsyncTask<String>(this, getString(R.string.messagesmenu_deleting), new WPAsyncListener<String>()
			{
				@Override
				public void onTaskCompleted(String data)
				{
					// The request counts as successful when the response text contains "true"
					// anywhere.
					if(data.contains("true"))
					{
						// Removal is by object rather than by position.
						messageList.remove(message);
						adapter.notifyDataSetChanged();
						
						Intent intent = new Intent();
						setResult(102, intent);
					}
					else
						displayOkAlert(R.string.messagesmenu_couldnotdelete);
				}

				@Override
				public void onTaskFailed(WPCallInformation info)
				{
					handleFailedTask(info, false);
				}
			});
			
			task.post("deleteMessages", xml, true);
		}
		else if(!message.getRead())
			displayOkAlert(R.string.messagesmenu_messagenotread);
		else if(message.getHasIncompleteTask())
			displayOkAlert(R.string.messagesmenu_messagehastask);
		else
			displayOkAlert(R.string.messagesmenu_couldnotdelete);
	}
	
	public static String buildXml(Message message)
	{
		// Wraps the single message id in the `DeleteMessages` request body under the service
		// namespace.
		return "<DeleteMessages xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\"><Messages><MessageToDelete><MessageID>" + 
				message.getId() + "</MessageID></MessageToDelete></Messages></DeleteMessages>";
	}
	
	private void openMessage(int position)
	{
		// Passes the whole list and the paging state so that the body activity can page on its
		// own; it hands them back through `onActivityResult`.
		Intent intent = MessageBodyActivity.getIntent(this, messageList, position, nextMessage, doLoadMore);
		startActivityForResult(intent, READ_MESSAGES);
	}
	
	@Override
	public void getNextPage()
	{
		// Reuses the current cursor, so the new page is appended after the existing messages.
		sendTask();
	}
	
	private void sendTask()
	{
		WPAsyncTask<WPList<Message>> task = new WPAsyncTask<WPList<Message>>(this, new WPAsyncListener<WPList<Message>>()
		{
			@Override
			public void onTaskCompleted(WPList<Message> wpList)
			{
				messageList.addAll(wpList.getObjectList());
				// The next cursor and the "more" flag come from the response's extra elements. A
				// missing "LoadMore" value gives false through `Boolean.valueOf(null)`, which
				// marks the list done.
				nextMessage = (String) wpList.getExtraElements().get(KEY_POSITION_INFO);
				doLoadMore = Boolean.valueOf((String) wpList.getExtraElements().get(KEY_LOAD_MORE));
				
				displayData();
				
				// The flag is cleared only after `displayData`, so a refresh cannot start while
				// this page is being shown.
				isLoading.set(false);
				isDataLoaded = true;
			}
			
			@Override
			public void onTaskFailed(WPCallInformation callInfo)
			{
				handleFailedTask(callInfo, true);
			}
		});
		//Dialog is set to false because the activity uses a loadingdialog.
		task.setShowDialog(false);
		//Grab these messages from the server.
		task.getList("inboxList", new String[]{nextMessage}, Message.class, "Message");
	}
	
	private void updateLoadMoreButton()
	{
		// This only marks the list as done; it never reopens it.
		if(!doLoadMore)
			growableListView.markAsDone();
	}

	@Override
	public void aboutToGrow()
	{
		// Disables refresh while a page is loading; `displayData` turns it back on.
		switchRefreshEnabled(false);
	}

	private void switchRefreshEnabled(boolean isEnabled)
	{
		View button = findViewById(R.id.Messages_RefreshButton);
		button.setClickable(isEnabled);
		button.setEnabled(isEnabled);
	}

	//OBJECTS
	private class StorageContainer
	{
		public ArrayList<Message> messageList;
		public Date refreshedDate;
		
		public StorageContainer(ArrayList<Message> messageList, Date refreshedDate)
		{
			// The copy keeps the retained list separate from the list the adapter holds.
			this.messageList = new ArrayList<Message>(messageList);
			this.refreshedDate = refreshedDate;
		}
	}
}
