/*
 * Flattens a medications response into one mixed list of section-header strings, single
 * medications, linked medication groups and CellType markers, and serves that list to a
 * RecyclerView. loadResponse feeds buildItems, which orders the sections by whether the patient's
 * Now context id equals "2": given medications come first when it does and last when it doesn't,
 * with the upcoming and as-needed sections in between. When there are more than five given
 * medications, those after the fifth can be hidden. collapseStart and collapsedCount mark that
 * run, and getItemViewType, getItemCount and bindItem all skip it while collapsed is true. The
 * footer button flips collapsed through toggleAdditionalMedications.
 */
package com.brivitra.patientengagement.medications.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.EncounterSpecificLinkedMedicationsGroup;
import com.brivitra.patientengagement.medications.models.EncounterSpecificMedication;
import com.brivitra.patientengagement.medications.models.service.GetEncounterSpecificMedicationsResponse;
import com.brivitra.patientengagement.medications.views.AdditionalMedicationsFooterViewHolder;
import com.brivitra.patientengagement.medications.views.AdditionalMedicationsListener;
import com.brivitra.patientengagement.medications.views.LinkedMedicationsViewHolder;
import com.brivitra.patientengagement.medications.views.MedicationViewHolder;
import com.brivitra.patientengagement.medications.views.MedicationsBaseViewHolder;
import com.brivitra.patientengagement.medications.views.PlaceholderViewHolder;
import com.brivitra.patientengagement.medications.views.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EncounterSpecificMedicationsAdapter extends RecyclerView.Adapter implements AdditionalMedicationsListener {

    private IComponentHost host;
    private Fragment fragment;
    /**
     * Raw list holding Strings for headers, EncounterSpecificMedication,
     * EncounterSpecificLinkedMedicationsGroup, and CellType values for placeholder and footer
     * rows; getItemViewType dispatches on the runtime type.
     */
    private List displayItems = new ArrayList();
    private List alertList;
    private EncounterContext encounterContext;
    private boolean hasScheduleNotes;
    /**
     * Null when the encounter has no organization; passed as is to the header and footer holders.
     */
    private IPETheme theme;
    /**
     * Index in displayItems of the first hideable given medication, and how many follow it. Both
     * are 0 when nothing can collapse, which makes the position shift in getItemViewType and
     * bindItem add nothing.
     */
    private int collapseStart = 0;
    private int collapsedCount = 0;
    /**
     * Starts true, so a long given list first appears collapsed; buildItems leaves this flag
     * unchanged.
     */
    private boolean collapsed = true;

    public EncounterSpecificMedicationsAdapter(Context context, EncounterContext encounterContext, GetEncounterSpecificMedicationsResponse medicationsResponse, IComponentHost host, Fragment fragment) {
        this.host = host;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
        if (encounterContext.getOrganization() != null) {
            this.theme = encounterContext.getOrganization().getTheme();
        }
        // Items are built here in the constructor, so the adapter has content before it is
        // attached.
        loadResponse(context, medicationsResponse);
    }

    /**
     * For button listener on "show additional medications" button in footer cell.
     */
    @Override
    public void toggleAdditionalMedications() {
        // In both states the hidden rows occupy adapter positions from collapseStart, so the same
        // range is announced as removed or inserted. For example, with 8 given medications at the
        // top, the range is 6 to 8.
        collapsed = !collapsed;
        if (collapsed) {
            notifyItemRangeRemoved(collapseStart, collapsedCount);
        } else {
            notifyItemRangeInserted(collapseStart, collapsedCount);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Get the right position for the displayItem
        if (collapsed && position >= collapseStart) {
            // Positions at or past collapseStart jump over the hidden run. With collapseStart 6
            // and collapsedCount 3, position 6 reads displayItems index 9, which is the footer.
            position += collapsedCount;
        }

        Object displayItem = displayItems.get(position);

        // Strings are always section headers; placeholder and footer rows are stored as CellType
        // values and return their own code.
        if (displayItem instanceof String) {
            return CellType.toInt(CellType.SECTION_HEADER);
        } else if (displayItem instanceof EncounterSpecificMedication) {
            return CellType.toInt(CellType.MEDICATION_CARD_CELL);
        } else if (displayItem instanceof EncounterSpecificLinkedMedicationsGroup) {
            return CellType.toInt(CellType.LINKED_MEDICATION_CARD_CELL);
        } else if (displayItem instanceof CellType) {
            return CellType.toInt((CellType) displayItem);
        } else {
            return CellType.toInt(CellType.UNKNOWN);
        }
    }

    @Override
    public int getItemCount() {
        // Example: a header, 8 given medications and the footer make 10 items; with 3 hidden, the
        // count is 7.
        return displayItems.size() - (collapsed ? collapsedCount : 0);
    }

    /**
     * Only rebuilds the list; it sends no change notification itself.
     */
    public void loadResponse(Context context, GetEncounterSpecificMedicationsResponse medicationsResponse) {
        buildItems(context, medicationsResponse.getUpcomingNonLinkedMedications(), medicationsResponse.getUpcomingLinkedMedications(), medicationsResponse.getAsNeededNonLinkedMedications(), medicationsResponse.getAsNeededLinkedMedications(), medicationsResponse.hasScheduleNotes(), medicationsResponse.getAlertList(), medicationsResponse.getGivenMedications());
    }

    public void buildItems(Context context, ArrayList<EncounterSpecificMedication> upcomingNonLinkedMedications, ArrayList<EncounterSpecificLinkedMedicationsGroup> upcomingLinkedMedications, ArrayList<EncounterSpecificMedication> asNeededNonLinkedMedications, ArrayList<EncounterSpecificLinkedMedicationsGroup> asNeededLinkedMedications, boolean hasScheduleNotes, List alertList, List<EncounterSpecificMedication> givenMedications) {
        // A new list and zeroed markers, so a rebuild without a long given list leaves nothing
        // hidden.
        displayItems = new ArrayList();
        collapseStart = 0;
        collapsedCount = 0;

        // Check if user has Now enabled
        IPEPatient nowPatient = encounterContext.getPatient();
        // A null patient or a null Now context id both count as no Now; otherwise the id is
        // compared with the string "2".
        boolean hasNow = nowPatient != null && nowPatient.getNowContextId() != null && nowPatient.getNowContextId().equals("2");

        // With Now, given meds go at the top
        if (hasNow) { // Put meds given at top
            // Set Given Meds heading and cells
            if (!givenMedications.isEmpty()) {
                displayItems.add(context.getResources().getString(R.string.wp_medications_given_meds_header));
                // Collapsing starts only above five, and the first five stay visible. Example: the
                // header at index 0 gives collapseStart 6; adding 8 medications makes the size 9,
                // so collapsedCount is 3 and the footer lands at index 9.
                if (givenMedications.size() > 5) {
                    collapseStart = displayItems.size() + 5;
                    displayItems.addAll(givenMedications);
                    collapsedCount = displayItems.size() - collapseStart;

                    // Add footer button to decide if user wants to view additional medications
                    displayItems.add(CellType.ADDITIONAL_MEDICATIONS_FOOTER_BUTTON);
                } else {
                    displayItems.addAll(givenMedications);
                }
            }
        } // Upcoming Meds side is the same in both cases
        {
            // Set Upcoming Meds heading and cells
            displayItems.add(context.getResources().getString(R.string.wp_medications_upcoming_meds_header));
            // The upcoming section always has its header; when both lists are empty, one
            // placeholder row stands in for the medications.
            if (!upcomingNonLinkedMedications.isEmpty() || !upcomingLinkedMedications.isEmpty()) {
                displayItems.addAll(upcomingNonLinkedMedications);
                displayItems.addAll(upcomingLinkedMedications);
            } else {
                displayItems.add(CellType.PLACEHOLDER_CELL);
            }
        } // Set As Needed Meds heading and cells if necessary
        // The as-needed header appears only when at least one such medication exists; non-linked
        // entries precede linked ones, as in the upcoming section.
        if (!asNeededNonLinkedMedications.isEmpty() || !asNeededLinkedMedications.isEmpty()) {
            displayItems.add(context.getResources().getString(R.string.wp_medications_as_needed_meds_header));
            displayItems.addAll(asNeededNonLinkedMedications);
            displayItems.addAll(asNeededLinkedMedications);
        }

        // Have meds given at bottom
        if (!hasNow && !givenMedications.isEmpty()) {
            displayItems.add(context.getResources().getString(R.string.wp_medications_given_meds_header));
            if (givenMedications.size() > 5) {
                collapseStart = displayItems.size() + 5;
                displayItems.addAll(givenMedications);
                collapsedCount = displayItems.size() - collapseStart;

                // Add footer button to decide if user wants to view additional medications
                displayItems.add(CellType.ADDITIONAL_MEDICATIONS_FOOTER_BUTTON);
            } else {
                displayItems.addAll(givenMedications);
            }
        }
        // Kept for bindItem, which passes both into every medication and linked cell.
        this.hasScheduleNotes = hasScheduleNotes;
        this.alertList = alertList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only MedicationsBaseViewHolder
        // subclasses.
        bindItem((MedicationsBaseViewHolder) holder, position);
    }

    public void bindItem(MedicationsBaseViewHolder holder, int position) {

        // Get the right position for the displayItem
        if (collapsed && position >= collapseStart) {
            // Must match the remapping in getItemViewType, or a holder created for one item type
            // would be handed a different item.
            position += collapsedCount;
        }

        // Initialize the cell/item
        Object displayItem = displayItems.get(position);
        // Each branch checks both holder and item type, so a mismatched pair binds nothing. The
        // header flag is false only for the item at list index 0.
        if ((holder instanceof SectionHeaderViewHolder) && displayItem instanceof String) {
            ((SectionHeaderViewHolder) holder).bind((String) displayItems.get(position), position != 0);
        } else if ((holder instanceof MedicationViewHolder) && displayItem instanceof EncounterSpecificMedication) {
            EncounterSpecificMedication medication = (EncounterSpecificMedication) displayItem;
            MedicationViewHolder medicationHolder = (MedicationViewHolder) holder;
            medicationHolder.bind(new MedicationViewHolder.MedicationCellData(medication, hasScheduleNotes, alertList));
            // Only medications with details get a navigation context, and it is set after bind.
            if (medication.hasDetails()) {
                medicationHolder.setNavigationContext(medication, host, encounterContext, fragment);
            }
        } else if ((holder instanceof LinkedMedicationsViewHolder) && displayItem instanceof EncounterSpecificLinkedMedicationsGroup) {
            LinkedMedicationsViewHolder linkedMedicationHolder = (LinkedMedicationsViewHolder) holder;
            // Linked cells always get a navigation context, set before bind.
            linkedMedicationHolder.setNavigationContext(host, fragment, encounterContext);
            linkedMedicationHolder.bind(new LinkedMedicationsViewHolder.LinkedCellData((EncounterSpecificLinkedMedicationsGroup) displayItems.get(position), hasScheduleNotes, alertList));
        } else if (holder instanceof PlaceholderViewHolder) {
            ((PlaceholderViewHolder) holder).bind("");
        } else if (holder instanceof AdditionalMedicationsFooterViewHolder) {
            ((AdditionalMedicationsFooterViewHolder) holder).bind(String.valueOf(collapsedCount), collapsed);
        }
    }

    @Override
    public MedicationsBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // UNKNOWN and SECTION_HEADER both fall to default and get a section header view.
        switch (CellType.fromInt(viewType)) {
            case MEDICATION_CARD_CELL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_standard_cell, parent, false);
                return new MedicationViewHolder(view, parent.getContext());
            case LINKED_MEDICATION_CARD_CELL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_linked_cell, parent, false);
                return new LinkedMedicationsViewHolder(view, parent.getContext());
            case PLACEHOLDER_CELL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_placeholder_cell, parent, false);
                return new PlaceholderViewHolder(view, parent.getContext());
            case ADDITIONAL_MEDICATIONS_FOOTER_BUTTON:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_additional_medications_button_footer, parent, false);
                // The adapter passes itself as the listener, so the footer button reaches
                // toggleAdditionalMedications.
                return new AdditionalMedicationsFooterViewHolder(view, theme, parent.getContext(), this);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_sectionheader, parent, false);
                return new SectionHeaderViewHolder(view, theme, parent.getContext());
        }
    }

    /**
     * RecyclerView stores view types as integers, and toInt and fromInt convert between these
     * codes and the enum.
     */
    private enum CellType {
        UNKNOWN(0),
        SECTION_HEADER(1),
        MEDICATION_CARD_CELL(2),
        LINKED_MEDICATION_CARD_CELL(3),
        PLACEHOLDER_CELL(4),
        ADDITIONAL_MEDICATIONS_FOOTER_BUTTON(5);


        private final int value;

        CellType(int value) {
            this.value = value;
        }

        static int toInt(CellType cellType) {
            return cellType.value;
        }

        /**
         * 0 and any unlisted value map to UNKNOWN, which onCreateViewHolder renders as a section
         * header.
         */
        static CellType fromInt(int value) {
            switch (value) {
                case 1:
                    return SECTION_HEADER;
                case 2:
                    return MEDICATION_CARD_CELL;
                case 3:
                    return LINKED_MEDICATION_CARD_CELL;
                case 4:
                    return PLACEHOLDER_CELL;
                case 5:
                    return ADDITIONAL_MEDICATIONS_FOOTER_BUTTON;
                default:
                    return UNKNOWN;
            }
        }
    }
}
