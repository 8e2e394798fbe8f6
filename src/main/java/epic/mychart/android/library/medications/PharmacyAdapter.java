/*
 * Backs a single-choice pharmacy list: one row per Pharmacy and, when free text is allowed, one
 * extra row at position items.size() holding an EditText. The selection is an index, and an index
 * equal to items.size() means the free-text row. confirmSelection turns the typed text into a
 * pending Pharmacy. resetSelection drops that pending pharmacy and, if the free-text row was
 * selected, restores the index from construction. getView picks the row type from the position and
 * reuses a holder for each pharmacy row.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * The list adapter for pharmacies. The first couple items are pharmacies. The last item - when shown - is the free-text pharmacy option.
 */
public class PharmacyAdapter extends ArrayAdapter<Pharmacy>
{
    private Context ctx;
    /**
     * The same list handed to the ArrayAdapter superclass; getCount and the row builders read it
     * directly.
     */
    private ArrayList<Pharmacy> items;

    // The pharmacy that is selected right before this adapter is created
    private int selectedIndex;
    private boolean allowFreeTextPharmacy;
    /**
     * The selectedIndex given at construction; resetSelection falls back to it.
     */
    private final int initialIndex;
    /**
     * Layout for pharmacy rows only; the free-text row inflates its own layout.
     */
    private final int rowResource;
    /**
     * Set when the free-text row is first inflated; while it is null, confirmSelection does
     * nothing.
     */
    private EditText freeTextEdit;
    // A pharmacy typed in the free-text row and confirmed with Done, not yet added to the list
    private Pharmacy pendingPharmacy;

    // The types of rows in the list view
    private static final int TYPE_PHARMACY = 0;
    /**
     * Returned for position items.size(), the free-text row.
     */
    private static final int TYPE_SELECT_OTHER = 1;

    public PharmacyAdapter(Context context, int resource, ArrayList<Pharmacy> objects, int selectedIndex, boolean allowFreeTextPharmacy)
    {
        super(context, resource, objects);
        ctx = context;
        items = objects;
        this.selectedIndex = selectedIndex;
        this.initialIndex = selectedIndex;
        this.rowResource = resource;
        this.allowFreeTextPharmacy = allowFreeTextPharmacy;
    }

    //********************************************************************************************
    // Getters, Setters
    //********************************************************************************************
    public int getSelectedIndex() { return selectedIndex; }

    public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }

    /** The typed-in pharmacy that Done confirmed, or null when a listed pharmacy is chosen. */
    public Pharmacy getSelectedPharmacy() { return pendingPharmacy; }

    /**
     * True only between a successful confirmSelection and the next clearPending or resetSelection.
     */
    public boolean isDirty() { return pendingPharmacy != null; }

    public void clearPending() { pendingPharmacy = null; }

    /** Done: the free-text row with a name typed in becomes the pending pharmacy. */
    public void confirmSelection()
    {
        // All four conditions must hold: free text allowed, free-text row selected, its EditText
        // inflated and the text not blank. With 3 pharmacies, selectedIndex 3 and text "  Main St
        // Drug " passes.
        if (allowFreeTextPharmacy && selectedIndex == items.size() && freeTextEdit != null
                && !StringUtils.isNullOrWhiteSpace(freeTextEdit.getText().toString()))
        {
            // Trimmed, so the example above yields a pharmacy named "Main St Drug".
            pendingPharmacy = new Pharmacy(freeTextEdit.getText().toString().trim());
        }
    }

    /** The dialog closed: a choice not applied falls back to the one selected when it opened. */
    public void resetSelection()
    {
        pendingPharmacy = null;
        // Only an index at or past the end, meaning the free-text row, is rolled back; a listed
        // pharmacy chosen meanwhile stays selected.
        if (selectedIndex >= items.size()) { selectedIndex = initialIndex; }
    }

    public boolean isAllowFreeTextPharmacy() { return allowFreeTextPharmacy; }

    public void setAllowFreeTextPharmacy(boolean allowFreeTextPharmacy) { this.allowFreeTextPharmacy = allowFreeTextPharmacy; }


    //********************************************************************************************
    // ArrayAdapter Implementation
    //********************************************************************************************

    @Override
    public int getCount()
    {
        // One extra row at the end for free text.
        return allowFreeTextPharmacy ? items.size() + 1 : items.size();
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover every type getItemViewType can return, so that recycled views are only handed
        // back to rows of their own type.
        return allowFreeTextPharmacy ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Without free text, getCount never reaches items.size(), so only TYPE_PHARMACY is
        // returned.
        return position == items.size() ? TYPE_SELECT_OTHER : TYPE_PHARMACY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        switch(this.getItemViewType(position))
        {
            case TYPE_PHARMACY:
                view = getPharamcyRowView(position, view, parent);
                break;
            case TYPE_SELECT_OTHER:
                view = getSelectOtherRowView(position, view, parent);
                break;
            default:
                break;
        }
        return view;
    }

    private View getPharamcyRowView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder holder;

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row's root layout parameters from XML are not
            // applied.
            view = inflater.inflate(rowResource, null);

            holder = new ViewHolder();
            holder.text = view.findViewById(R.id.medicationpharmacyrow_text);
            holder.detailedText = view.findViewById(R.id.medicationpharmacyrow_detailedText);
            holder.hours = view.findViewById(R.id.medicationpharmacyrow_hours);
            holder.selectRadioButton = view.findViewById(R.id.medicationpharmacyrow_selectRadioButton);

            // Keeping the holder on the view lets a recycled pharmacy row skip the findViewById
            // lookups.
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Set data on the items of the view
        Pharmacy pharmacy = items.get(position);

        holder.text.setText(pharmacy.getName());
        holder.detailedText.setText(pharmacy.getAddress());

        String hours = pharmacy.getHours();
        if(StringUtils.isNullOrWhiteSpace(hours))
        {
            // Null or blank hours show a placeholder string instead.
            hours = ctx.getString(R.string.wp_medicationrefill_noPharmacyHour);
        }
        holder.hours.setText(hours);

        // One row is checked when selectedIndex points at a pharmacy; none is checked when it
        // points at the free-text row.
        holder.selectRadioButton.setChecked(position == selectedIndex);

        return view;
    }

    private View getSelectOtherRowView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.wp_med_pharmacy_freetext_row, null);
            // Reassigned whenever a new free-text row is inflated; a recycled row keeps the
            // EditText already captured.
            freeTextEdit = view.findViewById(R.id.medicationpharmacyfreetextrow_name);
        }
        return view;
    }

    //********************************************************************************************
    // View Holder
    //********************************************************************************************
    static class ViewHolder
    {
        TextView text;
        TextView detailedText;
        TextView hours;
        RadioButton selectRadioButton;
    }
}
