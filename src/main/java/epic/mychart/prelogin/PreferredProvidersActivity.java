/*
 * Shows the saved list of preferred organizations and lets the user add, remove, reorder and pick
 * one. The list is persisted as a caret-delimited string of org IDs in application storage. doLoad
 * reads those IDs, and loadPreferredOrgs resolves them against the phone book, putting any custom
 * server first before displayData binds the list. Every change goes through savePreferred, which
 * rewrites storage and sets the activity result with the current list; choosing an entry through
 * selectItem sets RESULT_OK and finishes. Drag callbacks from the list view reorder items through
 * the adapter while keeping a custom first entry in place.
 */
package epic.mychart.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.PreLoginMyChartActivity;
import epic.mychart.custominterfaces.OnDragListener;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.ReorderableListView;
import epic.mychart.preferences.PreferencesActivity;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays a list of pre-selected preferred provider.
 *
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity implements OnDragListener {

    /**
     * Item IDs for the list's context menu, matched in onContextItemSelected.
     */
    private static final int MENU_DELETE = Menu.FIRST;
    private static final int MENU_SELECT = Menu.FIRST + 1;

    /**
     * Request codes that tell onActivityResult which child activity returned.
     */
    private static final int REQUEST_PREFERENCES = 0;
    private static final int REQUEST_ADD_PROVIDER = 1;

    private static final String IS_FIRST_LOAD = null; // Identification for onSaveInstanceState saving.
    /**
     * Extra key under which the add-provider screen returns the chosen WebServer.
     */
    public static final String ADD_ORG = "epic.mychart.prelogin.PreferredProvidersActivity.Extra_addorgid";

    private WebServerListAdapter adapter;
    private ReorderableListView listView;
    private View editButton;
    private View loadingView;
    private View emptyView;

    /**
     * The adapter holds this same list, so edits made here appear after notifyDataSetChanged. It
     * is also handed back whole across configuration changes.
     */
    private final ArrayList<WebServer> preferredList = new ArrayList<WebServer>();
    /**
     * Row scrolled to in displayData; set to the index of a provider just added, or of one that
     * was already listed.
     */
    private int selectedPosition = 0;
    /**
     * Current index of the row being dragged, updated on each move so moveItem always starts from
     * the row's present slot.
     */
    private int hover = -1;
    private boolean isEditMode = false;

    /**
     * Stays true until the first doLoad, so an empty stored list opens the add-provider screen
     * once and not on every reload.
     */
    private boolean isFirstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferredproviders);

        // The context menu offers remove and select actions; see onCreateContextMenu.
        registerForContextMenu(findViewById(R.id.PreferredProviders_List));
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch(request) {
            case REQUEST_PREFERENCES:
                // A configured custom server always sits at index 0, recognised by an org ID
                // starting with "custom:". It is replaced, inserted or removed there to match the
                // current preferences.
                WebServer customServer = PreLoginUtil.createCustomServerItem(this);
                if(customServer != null) {
                    if(preferredList.size() > 0 && preferredList.get(0).getOrgID().startsWith("custom:")) {
                        preferredList.set(0, customServer);
                    } else {
                        preferredList.add(0, customServer);
                    }
                } else {
                    if(preferredList.size() > 0 && preferredList.get(0).getOrgID().startsWith("custom:")) {
                        preferredList.remove(0);
                    }
                }
                break;
            case REQUEST_ADD_PROVIDER:
                if (result == RESULT_OK)
                {
                    WebServer ws = data.getParcelableExtra(ADD_ORG);
                    if (ws != null)
                    {
                        // indexOf relies on WebServer equality. If the provider is already listed,
                        // only the scroll target changes; otherwise it is appended, e.g. with
                        // three entries selectedPosition becomes 3.
                        selectedPosition = preferredList.indexOf(ws);
                        if (selectedPosition < 0) {
                            selectedPosition = preferredList.size();
                            preferredList.add(ws);
                            adapter.notifyDataSetChanged();
                            LoginActivity.didChangeList = true;
                        }
                    }
                    // Runs even when nothing was added, so the result intent always carries the
                    // current list.
                    savePreferred();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        // Leaving edit mode through onToggleEditMode saves the list and resets the button text
        // before the activity stops.
        if(isEditMode) { // Make sure to exit editmode if the activity is stopped.
            onToggleEditMode(editButton);
        }
        super.onStop();
    }

    /**
     * Also called from doLoad with a null view; the view is not used.
     */
    public void addToPreferred(View v) {
        Intent intent = new Intent(this, WebServerListActivity.class);
        startActivityForResult(intent, REQUEST_ADD_PROVIDER);
    }

    /**
     * Called when the edit button is pressed.
     *
     * @param v  The edit button view.
     */
    public void onToggleEditMode(View v)
    {
        // Switch the edit mode flag.
        isEditMode = !isEditMode;

        // The list view (drag handling) and the adapter (row appearance) must agree on the mode.
        listView.setEditMode(isEditMode);
        adapter.setEditMode(isEditMode);

        // Save out the preferred list when done editing.
        if(!isEditMode) {
        	((TextView)v).setText(R.string.preferredproviders_edit);
        	savePreferred();
        }
        else
            ((TextView)v).setText(R.string.preferredproviders_done);
        adapter.notifyDataSetChanged();
    }

    /**
    * Save the list of organizations and pass it back in the activity result.
    */
    private void savePreferred()
    {
        // Each org ID is followed by a caret, so IDs A and B are stored as "A^B^". The result is
        // set to RESULT_CANCELED with the list attached, so the caller gets the edited list even
        // when nothing is chosen; selectItem later replaces it with RESULT_OK.
        LoginActivity.didChangeList = true;

        StringBuilder sb = new StringBuilder();
        for (WebServer ws : preferredList) {
        	sb.append(ws.getOrgID()).append('^');
        }

        Storage.setApplicationString("Preference_Webservers", sb.toString());
        Intent intent = new Intent();
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs", preferredList);
        setResult(RESULT_CANCELED, intent);
    }

    @Override
    protected void doLoad() {
        // Only the first load with an empty stored list jumps to the add-provider screen. Later
        // loads go on to the phone book lookup, even with no IDs.
        List<String> orgIDs = WPUtil.parseDelimited(Storage.getApplicationString("Preference_Webservers", ""), '^');
        if(orgIDs.isEmpty() && isFirstLoad) {
            isFirstLoad = false;
            addToPreferred(null);
        } else {
            isFirstLoad = false;
            loadPreferredOrgs(orgIDs);
        }
    }

    private void loadPreferredOrgs(final List<String> orgIDs) {
        WPAsyncTask<WPList<WebServer>> task = new WPAsyncTask<WPList<WebServer>>(this, new WPAsyncListener<WPList<WebServer>>() {
            @Override
            public void onTaskCompleted(WPList<WebServer> orgList) {
                // Slots are indexed by position in orgIDs, so entries keep the stored order
                // whatever order the phone book returns. IDs the phone book lacks leave null slots
                // that are skipped. Example: stored "B^A^" and phone book order A, B give [B, A].
                WebServer[] wsList = new WebServer[orgIDs.size()];
                for(WebServer ws : orgList.getObjectList()) {
                    int index = orgIDs.indexOf(ws.getOrgID());
                    if(index >= 0) {
                        wsList[index] = ws;
                    }
                }

                // Added before the others so that it lands at index 0, the slot that
                // onActivityResult and the drag handlers treat as custom.
                WebServer customItem = PreLoginUtil.createCustomServerItem(PreferredProvidersActivity.this);
                if(customItem != null) {
                    preferredList.add(customItem);
                }

                for(WebServer ws : wsList) {
                    if(ws != null) {
                        preferredList.add(ws);
                    }
                }

                displayData();
            }

            @Override
            public void onTaskFailed(WPCallInformation info) {
                handleFailedTask(info, true);
            }
        });
        // No progress dialog; the loading view stays up until displayData hides it.
        task.setShowDialog(false);
        task.getPhoneBook();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(v.getId() == R.id.PreferredProviders_List) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            WebServer ws = adapter.getItem(info.position);
            menu.setHeaderTitle(ws.getName());
            // Custom entries get no remove option here; they leave the list when the custom server
            // is cleared in preferences.
            if(!ws.getOrgID().contains("custom")) {
                menu.add(Menu.NONE, MENU_DELETE, 1, R.string.webserver_remove_from_defaults);
            }
            menu.add(Menu.NONE, MENU_SELECT, 2, R.string.webserver_select);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown item IDs return false, leaving them to other handlers.
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        switch(menuItemIndex) {
            case MENU_DELETE:
                deleteFromPreferred(info.position);
                break;
            case MENU_SELECT:
                WebServer ws = adapter.getItem(info.position);
                selectItem(ws, info.position);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void deleteFromPreferred(int position) {
        // Rejects positions outside the list, such as -1 from getPositionForView when the row
        // cannot be found.
        if(position < 0 || position >= preferredList.size()) {
            return;
        }
        WebServer ws = preferredList.get(position);
        if(ws != null) {
            preferredList.remove(position);
            savePreferred();
            adapter.notifyDataSetChanged();
            LoginActivity.didChangeList = true;
            // If the removed provider was the remembered default org, the default is cleared so it
            // no longer names a provider that is absent from the list.
            final String orgID = Storage.getApplicationString("PrefOrgId","");
            if(orgID.equals(ws.getOrgID()))
                Storage.setApplicationString("PrefOrgId","");
        }
    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState) {
        // isFirstLoad survives recreation, so the automatic add-provider launch is not repeated.
        savedInstanceState.putBoolean(IS_FIRST_LOAD, isFirstLoad);
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        isFirstLoad = savedInstanceState.getBoolean(IS_FIRST_LOAD, false);
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // The list object itself is retained across a configuration change.
        return preferredList;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        // Returns true only when the retained list restored at least one entry.
        boolean hasItems = false;
        if(data != null) {
            preferredList.clear();
            preferredList.addAll((List<WebServer>) data);
            if(!preferredList.isEmpty()) {
                hasItems = true;
            }
        }
        return hasItems;
    }

    @Override
    protected void setupBasicLayout() {
        listView = (ReorderableListView) findViewById(R.id.PreferredProviders_List);
        loadingView = findViewById(R.id.PreferredProviders_Loading);
        editButton = findViewById(R.id.PreferredProviders_Edit);
        emptyView = findViewById(R.id.PreferredProviders_Empty);

        // Created once and bound to preferredList, so later changes to the list contents reach it
        // without rebinding.
        if(adapter == null) {
            adapter = new WebServerListAdapter(this, preferredList, false, null);
        }
    }

    private void selectItem(WebServer webServer, int position) {
        // Set the preferred organization on login screen, and finish the activity.
        Storage.setApplicationString("PrefOrgId",webServer.getOrgID());
        Intent intent = new Intent();
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", position);
        intent.putExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs", preferredList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void displayData() {
        listView.setEditMode(isEditMode);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps select a provider only outside edit mode, so rows can be dragged or deleted
                // without leaving the screen.
                if (!isEditMode) {
                    selectItem(adapter.getItem(position), position);
                }
            }
        });
    	loadingView.setVisibility(View.GONE);
    	listView.setEmptyView(emptyView);
    	listView.setOnDragListener(this);
    	// Scrolls so that the selected row sits 10 pixels below the top of the list.
    	listView.setSelectionFromTop(selectedPosition, 10);
    	// Writes storage back after loading, which drops IDs the phone book no longer resolves:
    	// stored "A^X^" with X unknown is saved as "A^".
    	savePreferred();
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean isDataReady() {
        // Data counts as ready once the list has any entry, including a lone custom server.
        return !preferredList.isEmpty();
    }

    @Override
    public boolean onStartDrag(int itemPosition) {
        boolean started = false;
        // A custom server at index 0 cannot be picked up; every other row can.
        if(itemPosition != 0 || !preferredList.get(0).isCustom()) {
            hover = itemPosition;
            adapter.setDraggingPosition(itemPosition);
            started = true;
        }
        return started;
    }

    @Override
    public void onKeepDragging(int hoverPosition) {
        // Hovering over index 0 while a custom server is there is redirected to 1. Example:
        // dragging row 3 to the top calls moveItem(3, 1), and hover becomes 1.
        if (hoverPosition == 0 && preferredList.get(0).isCustom()) {
            hoverPosition = 1;
        }
        if(hoverPosition != hover) {
            adapter.moveItem(hover, hoverPosition);
            hover = hoverPosition;
        }
    }

    @Override
    public void onEndDrag(int startingPosition, int newPosition) {
        // The order was already applied during onKeepDragging, so only the drag state is cleared;
        // the list is saved when edit mode ends.
        adapter.clearDragging();
    }

    /**
     * Deletes a preferred provider that is selected by the user.
     * @param v The button that was clicked.
     */
    public void onDeleteItem(View v) {
        // The delete button sits inside a row, so its parent view is used to find the row's
        // position.
        if (v != null)
        {
            ViewParent vp = v.getParent();
            if (vp != null && vp instanceof View)
            {
                int position = listView.getPositionForView((View)vp);
                deleteFromPreferred(position);
            }
        }
    }

    @Override
    protected boolean launchPreferences() {
        // Opened for a result so the custom server entry can be refreshed when the user returns.
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivityForResult(intent, REQUEST_PREFERENCES);
        return true;
    }
}
