package epic.mychart.android.library.scheduling;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** Displays a list of slots for a given reason and dates. */
public class SlotsViewActivity extends TitledMyChartActivity {

  //region Members

  //Intent Keys
  /** The key for the date to start the slot view at as a Date object*/
  public static final String START_DATE = "epic.mychart.scheduling.SlotsViewActivity.intent_extra_start_date";
  /** The key for the date to end the slot view at as a Date object*/
  public static final String END_DATE = "epic.mychart.scheduling.SlotsViewActivity.intent_extra_end_date";
  /** The key for a HashMap of ProviderID to ArrayList of DepartmentIDs as a serialized state*/
  public static final String PROVIDER_IDS = "epic.mychart.scheduling.SlotsViewActivity.intent_extra_provider_ids";
  /** The key for the reason index as a long.  Where the index is the WPCategory's index for the reason value.*/
  public static final String REASON_INDEX = "epic.mychart.scheduling.SlotsViewActivity.intent_extra_reason_index";

  /** The maximum number of days you can select a date range for. */
  private static final long MAX_DATE_RANGE = 180;

  /** The number of dates with slots to preload in the background. */
  private static final int MAX_AUTOLOADED_DATES = 7;

  /** The maximum number of days to check for slots regardless of the amount found.  This will
   * stop loading if no slots are found over these many number of days. */
  private static final int MAX_CHECKED_DATES = 21;

  private AlertDialog monthAlert;

  private Date startDate;

  private long reasonIndex;
  private HashMap<String, ArrayList<String>> serIDs;

  private final ArrayList<SlotDate> dateList = new ArrayList<SlotDate>();
  private final ArrayList<Slot> slotList = new ArrayList<Slot>();

  private SlotsRequest slotRequest;

  private ListView datesView;

  private boolean firstLoad = false;

  private long dateRange;

  private int autoloadedDates = 0; //The number of dates loaded since the last selection.
  private int datesWithSlots = 0; //The number of dates that have slots.

  private SlotDateAdapter dateAdapter;
  private SlotAdapter slotAdapter;

  protected int selectedDate = 0;

  //Bundle Keys
  private static final String SELECTED_DATE = "bundle.selected_date";
  private static final String TOP = "bundle.top";
  private static final String FIRST_VISIBLE = "bundle.first_visible";

  private int firstVisible = -1; //The scroll state of the dates list
  private int top = -1; //The scroll state of the dates list


  //endregion Members

  //region Methods

  @Override
  public void onCreate(Bundle savedInstanceState) {

    //Get the information set by the intent
    Intent intent = getIntent();

    //Get the needed info to query the server
    this.serIDs = (HashMap<String, ArrayList<String>>)intent.getSerializableExtra(PROVIDER_IDS);
    this.startDate = (Date)intent.getSerializableExtra(START_DATE);
    Date endDate = (Date)intent.getSerializableExtra(END_DATE);
    // Defaults to -1 when the extra is missing. Both dates have no fallback and must be present.
    this.reasonIndex = intent.getLongExtra(REASON_INDEX, -1);

    // The request has no date until the first load sets one.
    slotRequest = new SlotsRequest(reasonIndex, null, false, serIDs);

    //Determine the date range in days, the end date included. Rounding keeps a whole day across a
    //daylight-saving change, as both dates are midnights.
    this.dateRange = Math.round((endDate.getTime() - this.startDate.getTime()) / 86400000d) + 1;
    // Caps the list at 180 dates however far apart the intent's dates are.
    this.dateRange = this.dateRange > MAX_DATE_RANGE ? MAX_DATE_RANGE : this.dateRange ;

    // A fresh start turns on auto-advance: displayData keeps moving the selection forward while
    // the selected day has no slots.
    firstLoad = true; //We're starting a fresh load of the activity.
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Before the list has rows, the last visible position is -1, and displayMonth then shows only
    // the first month.
    displayMonth(datesView.getFirstVisiblePosition(), datesView.getLastVisiblePosition());
  }

  //region View Methods

  /** Refreshes the dates list and displays the loaded slots. */
  public void parseSlotsResponse(SlotDate date) {
    dateAdapter.notifyDataSetChanged();
    onContentReady();
  }

  //endregion View Methods

  //region Programmatic layout methods

  @Override
  protected int getLayoutResId() {
    return R.layout.slotsview;
  }

  @Override
  protected void loadContent() {
    //Begin to display the initial data for the selected date.
    selectDateAtPosition(selectedDate, true);
  }

  //endregion Programmatic layout methods

  //region Instance State Save Methods

  @Override
  protected void onSaveState(Bundle instanceState) {
    instanceState.putInt(SELECTED_DATE,selectedDate);
    // Pixel offset of the first visible row, so setUpDatesView can restore the exact scroll
    // position.
    instanceState.putInt(TOP, datesView.getChildCount() > 0 ? datesView.getChildAt(0).getTop() : -1);
    instanceState.putInt(FIRST_VISIBLE, datesView.getFirstVisiblePosition());
  }

  @Override
  protected void setUpContent(Bundle instanceState) {
    selectedDate = instanceState.getInt(SELECTED_DATE);
    top = instanceState.getInt(TOP);
    firstVisible = instanceState.getInt(FIRST_VISIBLE);
  }

  @Override
  protected Object getRetainedState() {

    //Store all the days that have slots
    return dateList;
  }

  @Override
  protected boolean handleSession(Object instanceState) {

    //Restore the previously created days
    if(instanceState != null && !((Collection)instanceState).isEmpty()){
      dateList.clear();
      dateList.addAll((Collection<SlotDate>) instanceState);
      // Points the request at the selected date, so displayData has a date to show without a new
      // load.
      slotRequest.setSlotDate(dateList.get(selectedDate));

    }

    return !dateList.isEmpty();
  }

  //endregion Instance State Save Methods

  //region Data Displaying Methods

  @Override
  protected void onContentViewReady() {

    TextView title = findViewById(R.id.TitleBar_Title);
    title.setText(R.string.slotsview_title);

    //Start the loading spinner for the default date
    findViewById(R.id.SlotsView_Loading).setVisibility(View.VISIBLE);

    //Set up the dates list and set the default
    setUpDatesView();

    //Set up the slot display
    setUpSlotsView();

  }

  private void setUpSlotsView() {
    //The layout file and style handle most of it
    slotAdapter = new SlotAdapter(this, slotList);
    ListView slotsView = findViewById(R.id.SlotsView_SlotList);
    slotsView.setAdapter(slotAdapter);

    //Handle the empty view and make sure the list is hidden
    slotsView.setVisibility(View.GONE);
    slotsView.setEmptyView(findViewById(R.id.SlotsView_Empty));

    slotsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Slot slot = (Slot)slotAdapter.getItem(position);

        Intent intent = new Intent(SlotsViewActivity.this, SlotReviewActivity.class);

        intent.putExtra("epic.mychart.scheduling.SlotReviewActivity.intent_extra_slot", slot);
        intent.putExtra("epic.mychart.scheduling.SlotReviewActivity.intent_extra_reason_index", reasonIndex);
        intent.putExtra("epic.mychart.scheduling.SlotReviewActivity.intent_extra_provider_ids", serIDs);

        startActivity(intent);
      }
    });
  }

  private void setUpDatesView() {
    // Built only when nothing was restored. It holds one SlotDate per day from startDate,
    // dateRange entries in all.
    if (dateList.isEmpty())
    {
      for (int i = 0; i < dateRange; i++)
      {
        SlotDate date = new SlotDate(addDays(startDate, i));
        dateList.add(date);
      }
    }

    //Create the dates list adapter
    dateAdapter = new SlotDateAdapter(this, dateList);
    dateAdapter.setSelected(selectedDate);

    datesView = findViewById(R.id.SlotsView_Dates);
    datesView.setAdapter(dateAdapter);

    datesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        //The user selected a different date, so fix the next dates
        firstLoad = false;
        selectDateAtPosition(pos, false);
      }
    });

    datesView.setOnScrollListener(new AbsListView.OnScrollListener() {

      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // A scroll event with no visible rows would give an invalid index.
        if (visibleItemCount > 0)
          displayMonth(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
      }
    });

    // Restores the saved scroll only once; clearing the values keeps a later setup from jumping
    // back.
    if (top >= 0 && firstVisible >= 0)
    {
      datesView.setSelectionFromTop(firstVisible, top);
      top = -1;
      firstVisible = -1;
    }
  }



  @Override
  protected void onContentReady() {

    SlotDate slotDate = slotRequest.getSlotDate();

    // autoloadedDates is 0 only for the date the user or auto-advance selected. Background
    // preloads update counters but leave the visible list alone.
    if (autoloadedDates == 0) {
      //we're displaying for a non-background loaded slots
      //Set the day text
      TextView text = findViewById(R.id.SlotsView_Date);
      text.setText(DateUtil.formatDateWithType(null, slotDate.getDate(), DateUtil.DateFormatType.FULL));

      //Show the list
      findViewById(R.id.SlotsView_SlotList).setVisibility(View.VISIBLE);
      findViewById(R.id.SlotsView_Loading).setVisibility(View.GONE);

      //Load the results into the list
      slotList.clear();
      slotList.addAll(slotDate.getSlots());

      //Notify the adapter
      slotAdapter.notifyDataSetChanged();
    }

    // Counts every date displayed since the last selection, so selectedDate + autoloadedDates is
    // the next date to preload. For example, with selection 3, after one display it loads 4, then
    // 5, and so on.
    autoloadedDates++;
    if (!slotDate.getSlots().isEmpty())
      datesWithSlots++;

    //if we actually got a reply from the server but we didn't get any slots,
    // then redo the call again for the next day.
    if (slotDate.getStatus() == SlotDate.SlotStatus.Unavailable && firstLoad) {
      //if the user hasn't selected a different date than just automatically recall for
      //the next date.
      selectDateAtPosition(selectedDate + 1, false);
    }
    else {
      //The initial load isn't necessary anymore because we loaded
      //a good date with results.  At this point we can preload the future days.
      firstLoad = false;

      //Preload the next few dates if we have yet to have a good slot-filled load
      if(datesWithSlots < MAX_AUTOLOADED_DATES && autoloadedDates < MAX_CHECKED_DATES){
        // Stops after 7 dates with slots or 21 dates checked. An already-loaded date goes straight
        // back into displayData, so the chain keeps going without a request.
        loadDateAtPosition(selectedDate + autoloadedDates, null);
      }
    }
  }

  @Override
  protected boolean hasCachedContent() {
    //Everything is empty in the beginning
    return false;
  }

  @Override
  protected void onContentFailed() {
  }

  @Override
  protected boolean isDataAvailable() {
    return false;
  }

  /** Selects the day at the given position and loads the results.
   *
   * @param position The position of the day to be loaded.
   * @param forceIt Whether to reload even if the position is already selected.
   */
  private void selectDateAtPosition(int position, boolean forceIt) {

    //Do not load an invalid position.
    if (position >= dateAdapter.getCount() || position < 0) {
      return;
    }

    SlotDate slotDate = dateAdapter.getItem(position);
    // Tapping the selected date again does nothing unless forced.
    if(selectedDate == position && !forceIt){
      return;
    }

    // Counters restart so preloading begins again from the new selection.
    autoloadedDates = 0;
    datesWithSlots = 0;

    selectedDate = position;

    //Cancel any current load
    this.slotRequest.cancelRequest();

    dateAdapter.setSelected(position);

    //Set the day text
    TextView text = findViewById(R.id.SlotsView_Date);
    text.setText(DateUtil.formatDateWithType(null, slotDate.getDate(), DateUtil.DateFormatType.FULL));

    //Begin the loading
    findViewById(R.id.SlotsView_SlotList).setVisibility(View.GONE);
    findViewById(R.id.SlotsView_Empty).setVisibility(View.GONE);
    findViewById(R.id.SlotsView_Loading).setVisibility(View.VISIBLE);
    loadDateAtPosition(position, slotDate);

  }

  /** Manages the loading of a day at the given position.  This will begin the load on a date if it
   * hasn't been loaded before, or display it if it has.
   * @param position The view list position of the date to load
   * @param slotDate The date (or null if you want it to be auto loaded). */
  private void loadDateAtPosition(int position, SlotDate slotDate) {

    if (position >= dateAdapter.getCount() || position < 0) return;

    if(slotDate == null){
      slotDate = dateAdapter.getItem(position);
    }

    //Load the day
    slotRequest.setSlotDate(slotDate);
    // Only Unknown dates are requested. A Loading date is left to its pending request, and any
    // other status is shown from what was already loaded.
    if(slotDate.getStatus() == SlotDate.SlotStatus.Unknown)
    {
      //Set a the corresponding date to loading so we can tell if it's loading
      slotDate.setStatus(SlotDate.SlotStatus.Loading);
      dateAdapter.notifyDataSetChanged();

      //send out the request
      slotRequest.sendRequest(this, new OnTaskCompleted());
    } else if(slotDate.getStatus() != SlotDate.SlotStatus.Loading){
      //If something was previously loaded for the date, just show it
      onContentReady();
    }
  }

  /** Updates the month to reflect the child's position */
  private void displayMonth(int firstVisibleItem, int lastVisibleItem) {
    //Get a calendar based on the first visible item
    Calendar cal = Calendar.getInstance();
    // Assumes dateList has an entry at this position; an empty range would fail here.
    cal.setTime(dateList.get(firstVisibleItem).getDate());
    int firstMonth = cal.get(Calendar.MONTH);
    String month = DateUtils.getMonthString(firstMonth, DateUtils.LENGTH_MEDIUM);

    if (lastVisibleItem < 0)
      ((TextView)findViewById(R.id.SlotsView_Month)).setText(month);
    else
    {
      cal.setTime(dateList.get(lastVisibleItem).getDate());
      int lastMonth = cal.get(Calendar.MONTH);
      // Spans of two months show both, for example "Mar/Apr".
      if (firstMonth != lastMonth)
        month = month + '/' + DateUtils.getMonthString(lastMonth, DateUtils.LENGTH_MEDIUM);
      ((TextView)findViewById(R.id.SlotsView_Month)).setText(month);
    }
  }

  //endregion Data Displaying Methods

  //region Button Press Methods

  /** Pulls up a dropdown of the months from the first valid to last valid and jumps to the selected month.
   * @param v The view that called this method. */
  public void selectMonth(View v) {

    // Built once and reused; the months come from the fixed dateList.
    if (monthAlert == null)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      GridView view = new GridView(this);
      view.setHorizontalSpacing(10);
      view.setVerticalSpacing(10);
      view.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
      view.setNumColumns(3);
      view.setColumnWidth(datesView.getWidth());

      ArrayList<Integer> list = setUpListOfMonths();

      //Create and show the dialog
      ListItemAdapter<Integer> adapter = new ListItemAdapter<Integer>(this, R.layout.monthbutton, list) {

        @Override
        protected void setView(int position, final Integer item, View v) {
          TextView text = (TextView) v;
          text.setText(DateUtils.getMonthString(item, DateUtils.LENGTH_MEDIUM));
        }
      };
      view.setAdapter(adapter);
      view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        //When the user selects a month, navigate the dates to the first month.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          scrollToMonthPosition(position);
          monthAlert.dismiss();
        }
      });

      builder.setView(view);
      monthAlert = builder.create();
    }

    monthAlert.show();

  }

  private ArrayList<Integer> setUpListOfMonths() {
    //Pull the months again
    Calendar cal = Calendar.getInstance();

    cal.setTime(dateList.get(0).getDate());
    int firstMonth = cal.get(Calendar.MONTH);

    cal.setTime(dateList.get(dateList.size()-1).getDate());
    int lastMonth = cal.get(Calendar.MONTH);

    int size;
    // Handles ranges across the year end. For example, Nov (10) to Feb (1) gives -8, so the size
    // is 12 - 10 + 2 = 4: Nov, Dec, Jan, Feb. The size only sets the list's starting capacity.
    if (lastMonth - firstMonth + 1 > 0)
    {
      size = lastMonth-firstMonth+1;
    }
    else
    {
      //The range wraps around the end of the year
      size = 12 - firstMonth + (lastMonth + 1);
    }

    ArrayList<Integer> list = new ArrayList<Integer>(size);

    // Steps month by month modulo 12. When first and last month match, the loop adds nothing and
    // the list holds just lastMonth.
    for (int i = firstMonth; i != lastMonth; i = (i + 1) % 12)
    {
      list.add(i);
    }

    list.add(lastMonth);
    return list;
  }

  private void scrollToMonthPosition(Integer section) {
    int pos = dateAdapter.getPositionForSection(section);
    datesView.setSelectionFromTop(pos, 0);
  }

  //endregion Button Press Methods

  //region Helper Classes

  private class OnTaskCompleted implements TaskReturnedCall {
    public void onReturn(Object returnValue) {
      // SlotsRequest always returns the SlotDate whose slots it just filled.
      SlotDate date = (SlotDate)returnValue;
      parseSlotsResponse(date);
    }
  }

  //endregion Helper Classes
  //endregion Methods

  private static Date addDays(Date date, int numDays) {
    Calendar cal = Calendar.getInstance(Locale.US);
    cal.setTime(date);
    cal.add(Calendar.DAY_OF_MONTH, numDays);
    return cal.getTime();
  }
}
