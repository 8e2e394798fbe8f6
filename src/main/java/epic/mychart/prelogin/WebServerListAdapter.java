package epic.mychart.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.utilities.WPString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

/** Adapter used to show list of available instances for Pre-Login MyChart. */
public class WebServerListAdapter extends ListItemAdapter<WebServer>
{
    // states indexed by the first two digits of a zip code
    private final static String[] zipArray =
        {
            "territories",                  // 00 - 00501 Holtsville, NY - UNKNOWN
            "massachusetts",                // 01 - 01001 Agawam, MA
            "massachusetts,rhode island",   // 02 - 02001 Canton, MA 02801 Providence, RI
            "maine,new hampshire",          // 03 - 03031 Hollis, NH 03801 Portsmouth, NH
            "maine",                        // 04 - 04001 Acton, ME
            "massachusetts,vermont",        // 05 - 05001 Burlington, VT 05501 Andover, MA
            "connecticut,new york",         // 06 - 06001 Avon, CT 06401 Ansonia, CT 06801 Bethel, CT 06890 Darien, CT
            "new jersey",                   // 07 - 07001 Avenel, NJ
            "new jersey",					// 08 - 08001 Absecon, NJ
            "military",						// 09 - 09001 Apo/fpo, AA
            "new york",                     // 10 - 10001 New York City, NY
            "new york",                     // 11 - 11001 Floral Park, NY
            "new york",                     // 12 - 12001 Albany, NY
            "new york",                     // 13 - 13001 Afton, NY
            "new york",                     // 14 - 14001 Akron, NY
            "pennsylvania",                 // 15 - 15001 Aliquippa, PA
            "pennsylvania",                 // 16 - 16001 Adrian, PA
            "pennsylvania",                 // 17 - 17001 Abbottstown, PA
            "pennsylvania",					// 18 - 18001 Abrams, PA
            "delaware,pennsylvania",        // 19 - 19001 Abington, PA 19801 Wilmington, DE 19850 Wilmington, DE
            "washington dc,maryland,virginia", // 20 - 20001 Washington, DC 20601 Waldorf, MD 20801 Bethesda, MD 20817 Bethesda, MD 20840 Rockville, MD 20842 Dickerson, MD
            "maryland",                     // 21 - 21001 Aberdeen, MD
            "virginia",                     // 22 - 22001 Alexandria, VA
            "virginia",                     // 23 - 23001 Achilles, VA
            "virginia,west virginia",       // 24 - 24002 Bishop, WV 24201 Gate City, VA
            "west virginia",                // 25 - 25001 Alloy, WV
            "west virginia",                // 26 - 26101 Upper Hammonds, WV
            "north carolina",               // 27 - 27006 Advance, NC
            "north carolina",               // 28 - 28001 Albermarle, NC
            "south carolina",				// 29 - 29001 Allendale, SC
            "georgia",                      // 30 - 30001 Alpharetta, GA
            "georgia",                      // 31 - 31001 Macon, GA
            "florida",                      // 32 - 32006 Alachua, FL
            "florida",                      // 33 - 33001 Anna Maria, FL
            "florida",						// 34 - 34001 Carol City, FL
            "alabama",                      // 35 - 35004 Adamsville, AL
            "alabama",                      // 36 - 36001 Alexander City, AL
            "tennessee",                    // 37 - 37010 Ashland City, TN
            "mississippi,tennessee",        // 38 - 38002 Adamsville, TN 38601 Abbeville, MS
            "georgia,mississippi",          // 39 - 39813 Brinson, GA 39933 Damascus, GA 39801 Bainbridge, GA 39846 Whigham, GA 39827 Blakely, GA 39037 Caledonia, MS
            "kentucky",                     // 40 - 40003 Almo, KY
            "kentucky",                     // 41 - 41001 Ashland, KY
            "kentucky",                     // 42 - 42001 Adairville, KY
            "ohio",                         // 43 - 43001 Albany, OH
            "ohio",                         // 44 - 44001 Amherst, OH
            "ohio",							// 45 - 45202 Cincinnati, OH
            "indiana",                      // 46 - 46001 Akron, IN
            "indiana",                      // 47 - 47001 Aurora, IN
            "michigan",                     // 48 - 48001 Adrian, MI
            "michigan",                     // 49 - 49001 Albion, MI
            "iowa",                         // 50 - 50003 Admire, IA
            "iowa",                         // 51 - 51001 Akron, IA
            "iowa",							// 52 - 52546 Lone Tree, IA
            "wisconsin",                    // 53 - 53101 Burlington, WI
            "wisconsin",                    // 54 - 54001 Amery, WI
            "minnesota",                    // 55 - 55001 Afton, MN
            "minnesota",                    // 56 - 56001 Albert Lea, MN
            "south dakota",					// 57 - 57001
            "north dakota",                 // 58 - 58001 Absaraka, ND
            "montana",                      // 59 - 59001 Alberton, MT
            "illinois",                     // 60 - 60001 Arlington Heights, IL
            "illinois",                     // 61 - 61001
            "illinois",                     // 62 - 62001 Alhambra, IL
            "missouri",                     // 63 - 63001 Arnold, MO
            "missouri",                     // 64 - 64001
            "missouri",                     // 65 - 65001
            "kansas",						// 66 - 66044 Lenexa, KS
            "kansas",                       // 67 - 67001 Andale, KS
            "nebraska",                     // 68 - 68001 Ainsworth, NE
            "nebraska",						// 69 - 69001 Alliance, NE
            "louisiana",                    // 70 - 70405 Ponchatoula, LA
            "arkansas,louisiana",           // 71 - 71611 Ashley, AR 71001 Bernice, LA 71238 Oak Ridge, LA
            "arkansas",                     // 72 - 72001 Adamsville, AR 72116 Grady, AR 72736 Durham, AR
            "oklahoma,texas",               // 73 - 73003 Amber, OK 73601 Burns Flat, OK 73801 Alva, OK
            "oklahoma",						// 74 - 74401 Muskogee, OK
            "texas",						// 75 - 75001 Addison, TX
            "texas",                        // 76 - 76001 Granbury, TX
            "texas",                        // 77 - 77028 Houston, TX
            "texas",                        // 78 - 78001 Alice, TX
            "texas",                        // 79 - 79001 Amarillo, TX
            "colorado",                     // 80 - 80002 Arvada, CO
            "colorado",                     // 81 - 81001 Aguilar, CO
            "wyoming",                      // 82 - 82001 Cheyenne, WY
            "idaho,wyoming",                // 83 - 83001 Afton, WY 83201 Pocatello, ID
            "utah",                         // 84 - 84001 Altamont, UT
            "arizona",                      // 85 - 85001 Phoenix, AZ
            "arizona",						// 86 - 86301 Prescott, AZ
            "new mexico",                   // 87 - 87001 Acomita, NM
            "nevada,new mexico,texas",      // 88 - 88022 Hachita, NM 88030 Garden City, TX 88901 Sparks, NV
            "nevada",                       // 89 - 89001 Alamo, NV
            "california",                   // 90 - 90001 Florence, CA
            "california",                   // 91 - 91001 Altadena, CA
            "california",                   // 92 - 92001 Adelanto, CA
            "california",                   // 93 - 93001 Ventura, CA
            "california",					// 94 - 94002 Belmont, CA
            "california",                   // 95 - 95001 Aromas, CA
            "california,hawaii",            // 96 - 96801 Honolulu, HI 96001 Anderson, CA 96161 Truckee, CA
            "oregon",                       // 97 - 97001 Aloha, OR
            "washington",                   // 98 - 98001 Auburn, WA
            "alaska,washington"             // 99 - 99501 Anchorage, AK 99601 Akhiok, AK 99811	Craig, AK 99921	Bell Island Hot Springs, AK 99926	Klawock, AK 99922	Aiken Lake, AK 99625 Agliurak, AK 99627 Akiachak, AK 99629 Akutan, AK 99630 Alakanuk, AK 99631 Alatna, AK 99632 Aleknagik, Bristol Bay, AK 99587 Tazlina, AK
        };

    /**
     * This is the full, unfiltered list that filters read from. It is null for non-filterable
     * adapters, so filtering and refreshBackingList apply only to filterable ones.
     */
    private final ArrayList<WebServer> items;
    /**
     * This is the same list handed to the superclass; filter results replace its contents in
     * place.
     */
    private final ArrayList<WebServer> displayed;
    private final WebserverCellHandler handler;
    private final boolean filterable;
    private final Context context;
    private final int layout;

    /** Initializes our array adapter, using the given list as our displayed that will be modified directly. */
    public WebServerListAdapter(Context context, ArrayList<WebServer> displayed, boolean filterable, WebserverCellHandler handler, int layout)
    {
        super(context, layout, displayed);

        this.displayed = displayed;
        this.context = context;
        this.layout = layout;
        // A snapshot copy, so reordering displayed through moveItem leaves the backing list
        // unchanged.
        items = filterable ? new ArrayList<>(displayed) : null;
        this.filterable = filterable;

        // A default handler is used when none is given, so setView, edit mode and dragging always
        // have a handler.
        this.handler = handler == null ? new WebserverCellHandler() : handler;
    }

    /** Initializes our array adapter, using the given list as our displayed that will be modified directly. */
    public WebServerListAdapter(Context context, ArrayList<WebServer> displayed, boolean filterable, WebserverCellHandler handler)
    {
        this(context, displayed, filterable, handler, R.layout.webserverlistitem);
    }

    @Override
    public int getCount()
    {
        return displayed.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if(v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layout, null);
        }

        setView(position, displayed.get(position), v);

        return v;
    }
    
    @Override
    public Filter getFilter()
    {
        // Non-filterable adapters return null instead of a Filter.
        if (!filterable)
        {
            return null;
        }

        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // A LinkedHashSet keeps servers in backing-list order and adds each at most once.
                LinkedHashSet<WebServer> filteredResults = new LinkedHashSet<>();

                // A blank constraint restores the full backing list.
                if (WPString.isNullOrWhiteSpace(constraint.toString()))
                {
                    filteredResults.addAll(items);
                }
                else
                {
                	// The constraint is trimmed and uppercased with Locale.US, so the result does
                	// not depend on the device locale.
                	getFilteredResults(constraint.toString().trim().toUpperCase(Locale.US), filteredResults);
                }

                results.values = filteredResults;
                results.count = filteredResults.size();
                
                return results;
            }

            /** Gets the results filtered by the constraint string */
            private void getFilteredResults(String constraint, LinkedHashSet<WebServer> filteredResults)
            {
            	int zip = -1;
            	
            	try // to filter by zip
            	{
            		// Non-numeric text leaves zip at -1, which sends the constraint to the name
            		// filter.
            		zip = Integer.parseInt(constraint);
            	}
            	catch (NumberFormatException ex)
            	{
            		/* ignore */
            	}
            	
                // The zip path applies only to positive numbers of 2 to 5 characters. Example:
                // "53703" uses prefix 53. Single digits and "000", which parses to 0, use the name
                // filter.
                if (zip > 0 && constraint.length() > 1 && constraint.length() < 6)
                {
                	// The first two characters index zipArray, which has one entry per prefix from
                	// 00 to 99.
                	filterByZip(Integer.parseInt(constraint.substring(0, 2)), filteredResults);
                }
                else // not numbers, filter by constraints/name
                {
                	filterByContraints(constraint, filteredResults);
                }
            }

            /** Filters using the given constraints and the multiple org fields to determine the found items. */
            private void filterByContraints(String constraint, LinkedHashSet<WebServer> filteredResults)
            {
                // The constraint is split into words; WPString.filter decides matches against the
                // name, brand name, locations and keywords.
                String[] constraints = WPString.splitByWhiteSpace(constraint);
            	ArrayList<String> attributes = new ArrayList<>();
            	
            	for (WebServer ws : items)
            	{
            		// One list is reused for every server, so it is cleared before each server's
            		// attributes are collected.
            		attributes.clear();
            		attributes.add(ws.getName());
            		attributes.add(ws.getMyChartBrandName());
            		
            		if (ws.getLocationsArray() != null)
                    {
                        for (String s : ws.getLocationsArray())
                        {
                            attributes.add(s);
                        }
                    }
            		
            		if (ws.getKeywords() != null)
            		{
            			for (String s : ws.getKeywords())
            			{
            				attributes.add(s);
            			}
            		}
            		
            		if (WPString.filter(attributes, constraints))
            		{
            			filteredResults.add(ws);
            		}
            	}
            }

            /** Filters by zip code using the first two digits of the zip code. */
            private void filterByZip(int zip, LinkedHashSet<WebServer> filteredResults)
            {
                boolean found = false;
            	// Each entry lists lowercase state names separated by commas. Example: prefix 96
            	// gives "california" and "hawaii".
            	String[] states = zipArray[zip].split(",");
            	
            	for (WebServer ws : items)
            	{
            		if (ws.getLocationsArray() != null)
            		{
            			for (String loc : ws.getLocationsArray())
            			{
            				// Locations are lowercased to match the lowercase table entries.
            				loc = loc.toLowerCase(Locale.US);
            				for (String state : states)
            				{
            					if (state.equals(loc))
            					{
                                    filteredResults.add(ws);
                                    found = true;
            						break;
            					}
            				}
            				
            				// After a match the server's remaining locations are skipped, and
            				// found is reset for the next server.
            				if (found)
            				{
            					found = false;
            					break;
            				}
            			}
            		}
            	}
            }

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// The shared displayed list is refilled in place, then the view is notified.
				displayed.clear();
	            displayed.addAll((Collection<WebServer>) results.values);
	            
	            notifyDataSetChanged();
			}
        };
    }

	@Override
	protected void setView(int position, WebServer item, View convertView)
	{
		handler.setView(convertView, item);
	}

	/** Moves the webserver item at position from to position to and refreshes the list. */
    public void moveItem(int from, int to)
	{
		// Adjacent swaps shift the items in between by one place. Example: from 1 to 4 swaps
		// (1,2), (2,3), (3,4), so the item lands at 4 and items 2 to 4 move to 1 to 3.
		int rep = from < to ? 1 : -1;
		for (int i = 0; Math.abs(i) < Math.abs(to - from); i += rep)
		{
			Collections.swap(displayed, from + i, from + i + rep);
		}
		
		notifyDataSetChanged();
	}
	
	/** Sets the WebserverCellHandler to edit mode */
	public void setEditMode(boolean editMode)
	{
		handler.setEditMode(editMode);
	}
	
	/** Marks the orgid of the item at the given position as currently being dragged. */
	public void setDraggingPosition(int position)
	{
		// The dragged row is identified by the server's org id, not by its position.
		handler.setDragging(displayed.get(position).getOrgID());
	}
	
	/** Clears the currently dragging flag */
	public void clearDragging()
	{
		handler.setDragging("");
	}

	/** Refills the backing array of items with the input webserver list; does not update the displayed webservers */
	public void refreshBackingList(Collection<? extends WebServer> webservers)
	{
		// Only the backing list changes; displayed is updated by the next filter run, which the
		// activity starts right after this call.
		items.clear();
		items.addAll(webservers);
	}
}
