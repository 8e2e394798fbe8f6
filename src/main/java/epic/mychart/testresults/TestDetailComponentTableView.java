package epic.mychart.testresults;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customobjects.WPList;

/**
 * This class manages a test result detail's components using a table.  It will display the component names, values, units, units, and range.
 *
 */
public class TestDetailComponentTableView extends FrameLayout
{
    // Private Constants
    private static final int MAX_NAME_LENGTH = 15;
    /**
     * A component goes in the table only if its name is at most 15 characters, its value at most 5
     * and its display range at most 9. For example, value "12345" fits, but "123456" sends the
     * component to the list. Units are not measured.
     */
    private static final int MAX_VALUE_LENGTH = 5;
    private static final int MAX_RANGE_LENGTH = 9;

    // Private Properties
    private final WPList<TestComponent> components;

    /**
     * Constructor.
     * @param context The current context.
     * @param comps The list of components to display.
     */
    public TestDetailComponentTableView(Context context, WPList<TestComponent> comps)
    {
        super(context);

        // Save off the components
        components = comps;

        // Setup the table
        setupTable();
    }

    // Private Methods

    /**
     * Sets up and populates the table.
     */
    private void setupTable()
    {
        // Inflate the frame
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.testdetailcomponenttable, this, true);
        
        // Get the various important frame views
        TableLayout tableLayout = (TableLayout)findViewById(R.id.TestDetail_ComponentTable);
        LinearLayout listLayout = (LinearLayout)findViewById(R.id.TestDetail_ComponentContainer);

        // Each flag records whether its section received at least one component; a section that
        // received none is hidden below.
        boolean tableHasItems = false, listHasItems = false;
        
        // Populate the frame
        for(TestComponent component : components.getObjectList()) {
            String name = component.getName();
            String value = component.getValue();
            String units = component.getUnit();
            String abnormalFlag = component.getFlag();
            boolean isAbnormal = false;
            if(abnormalFlag != null) {
            	// Only "A" or "AA", ignoring case, mark the value abnormal. Any other flag, or a
            	// null one, counts as normal.
            	isAbnormal = abnormalFlag.equalsIgnoreCase("AA") || abnormalFlag.equalsIgnoreCase("A");
            }
            // The name, value, range and comment are used with length() below, so they must be
            // non-null.
            String range = component.getDisplayRange();
            String comment = component.getComponentComments();
            
            // If there are no really long strings, we'll put it in the table
        	if(name.length() <= MAX_NAME_LENGTH && value.length() <= MAX_VALUE_LENGTH && range.length() <= MAX_RANGE_LENGTH) {
        		addToTable(tableLayout, inflater, name, value, isAbnormal, units, range, comment);
        		tableHasItems = true;
        	}
        	// If there are really long strings, we'll put it in a list
        	else {
        		// listHasItems is passed before it is set, so the first list entry gets no
        		// separator and every later entry does. addToList takes range before units, the
        		// reverse of addToTable.
        		addToList(listLayout, inflater, name, value, isAbnormal, range, units, comment, listHasItems);
        		listHasItems = true;
        	}
        }

        // If the table is empty, hide it
        if (!tableHasItems)
        {
            tableLayout.setVisibility(GONE);
        }

        // If the list is empty, hide it
        if (!listHasItems)
        {
            listLayout.setVisibility(GONE);
        }
    }

	/**
	 * Adds the component to the table.
	 * @param table The table to which to add the component.
	 * @param inflater The layout inflater to use to inflate the component's layout.
	 * @param name The name of the component.
	 * @param value The value of the component.
	 * @param isAbnormal Whether or not the value is abnormal
	 * @param units The units of the component.
	 * @param range The range text.
	 * @param comment The comment for this component.
	 */
	private void addToTable(TableLayout table, LayoutInflater inflater, String name, String value, boolean isAbnormal, String units, String range, String comment) {
		View tmpRow;
		// Insert a separator
		tmpRow = (TableRow)inflater.inflate(R.layout.testdetailcomponentseparator, null);
		table.addView(tmpRow);
		// Insert a component row
		tmpRow = (TableRow)inflater.inflate(R.layout.testdetailcomponentrow, null);
		table.addView(tmpRow);
		// Set the name
		((TextView)tmpRow.findViewById(R.id.ComponentTableRow_Name)).setText(name);
		// Add the value
		TextView valueView = (TextView)tmpRow.findViewById(R.id.ComponentTableRow_Value);
		valueView.setText(value);
		if(isAbnormal) {
        	valueView.setBackgroundDrawable(getResources().getDrawable(R.drawable.abnormal_background));
        }
		// Add the units
        TextView unitsView = (TextView)tmpRow.findViewById(R.id.ComponentTableRow_Units);
        // The row layout may lack a units cell; when it does, the units are not shown.
        if(unitsView != null) {
        	unitsView.setText(units);
        }
        // Add the range
        ((TextView)tmpRow.findViewById(R.id.ComponentTableRow_Range)).setText(range);
        
        // Add the comment if there is one
        if(comment.length() > 0) {
        	tmpRow = (TableRow)inflater.inflate(R.layout.testdetailcomponentcommentrow, null);   
        	table.addView(tmpRow);
        	((TextView)tmpRow.findViewById(R.id.ComponentTableRow_Comment)).setText(comment);
        }
	}

    /**
     * Adds the component to the list.
     * @param list The LinearLayout containing the list to which to add the component.
     * @param inflater The layout inflater to use to inflate the component's layout.
     * @param name The name of the component.
     * @param value The value of the component.
     * @param isAbnormal Whether or not the value is abnormal
     * @param range The range text.
     * @param units The units of the component.
     * @param comment The comment for this component.
     * @param listHasItems Whether or not the list has items.
     */
    private void addToList(LinearLayout list, LayoutInflater inflater, String name, String value, boolean isAbnormal, String range, String units, String comment, boolean listHasItems) {
		LinearLayout tmpRow = (LinearLayout)inflater.inflate(R.layout.testdetailcomponentlistitem, null);
		list.addView(tmpRow);
		// Add separator if necessary
		if(listHasItems) {
			tmpRow.findViewById(R.id.ComponentListItem_Separator).setVisibility(VISIBLE);
		}
		// Add name if necessary
		if(name.length() > 0) {
			TextView nameView = (TextView)tmpRow.findViewById(R.id.ComponentListItem_Name);
			nameView.setText(name);
			nameView.setVisibility(VISIBLE);
			tmpRow.findViewById(R.id.ComponentListItem_NameHeader).setVisibility(VISIBLE);
		}
		// Add value if necessary
		if(value.length() > 0) {
			TextView valueView = (TextView)tmpRow.findViewById(R.id.ComponentListItem_Value);
			valueView.setText(value);
			valueView.setVisibility(VISIBLE);
			TextView valueHeader = (TextView)tmpRow.findViewById(R.id.ComponentListItem_ValueHeader);
            // The abnormal header text is applied only when a value is shown.
            if(isAbnormal) {
            	valueHeader.setText(R.string.testdetail_listvalueheaderabnormal);
            }
            valueHeader.setVisibility(VISIBLE);
		}
		// Add range if necessary
		if(range.length() > 0) {
			TextView rangeView = (TextView)tmpRow.findViewById(R.id.ComponentListItem_Range);
			rangeView.setText(range);
			rangeView.setVisibility(VISIBLE);
			tmpRow.findViewById(R.id.ComponentListItem_RangeHeader).setVisibility(VISIBLE);
		}
		// Add units if necessary
		if(units.length() > 0) {
			TextView unitsView = (TextView)tmpRow.findViewById(R.id.ComponentListItem_Units);
			unitsView.setText(units);
			unitsView.setVisibility(VISIBLE);
			tmpRow.findViewById(R.id.ComponentListItem_UnitsHeader).setVisibility(VISIBLE);
		}
		// Add comment if necessary
		if(comment.length() > 0) {
			TextView commentView = (TextView)tmpRow.findViewById(R.id.ComponentListItem_Comment);
			commentView.setText(comment);
			commentView.setVisibility(VISIBLE);
			tmpRow.findViewById(R.id.ComponentListItem_CommentHeader).setVisibility(VISIBLE);
		}
	}
}
