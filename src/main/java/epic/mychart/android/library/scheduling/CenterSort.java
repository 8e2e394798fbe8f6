package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.WPCategory;

import java.util.Comparator;

public class CenterSort implements Comparator<WPCategory>
{
    /**
     * Compare the names in a case insensitive way. But treat the "#" ID special and place it at the end of the list.
     */
    @Override
    public int compare(WPCategory lh, WPCategory rh)
    {
        // Equal objects compare as 0 without reading IDs or names.
        if (lh.equals(rh))
        {
            return 0;
        }
        else if (lh.getIdText().equals("#") && !rh.getIdText().equals("#"))
        {
            return 1;
        }
        else if (rh.getIdText().equals("#") && !lh.getIdText().equals("#"))
        {
            return -1;
        }
        else
        {
            // Upper-casing ignores case, e.g. "apple" vs "Banana" compares "APPLE" to "BANANA" and
            // sorts first.
            return lh.getName().toUpperCase().compareTo(rh.getName().toUpperCase());
        }
    }
}
