/*
 * Turns one InpatientMedAdminEventDetails into a flat list of RecyclerView rows. buildSections
 * lays the rows out as sections. The first section holds the event header and optional banner
 * rows, and the next holds one MED_INFO row per ungrouped medication. Each linked group then adds
 * its own section, led by a LINKED_MEDICATIONS_HEADER row when the group has an order link type.
 * Every position lookup (view type, group flag, divider, medication, linked group) walks these
 * sections by adding up their sizes. So sections and headerCount must be rebuilt together, which
 * the constructor and setDetails do before any binding.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientEventListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.MedInfoBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminHiddenHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminInfoViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.SectionHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

public class MedAdminDetailsAdapter extends RecyclerView.Adapter {

    private Context context;
    private InpatientMedAdminEventDetails details;
    private EncounterContext encounterContext;
    private InpatientEvent event;
    private InpatientEventListener listener;
    private IComponentHost host;
    /**
     * Number of rows in the first section, from 1 to 3. findMedicationInstance and findLinkedGroup
     * start counting at this offset, and isDividerPosition uses it to keep dividers off the header
     * rows.
     */
    private int headerCount;
    /**
     * Ordered row layout. Index 0 is always the header section, and later entries are medication
     * sections in the order buildSections adds them.
     */
    private ArrayList<Section> sections;
    private Fragment fragment;

    /**
     * details may be null, as the fragment passes it before loading; then only the header section
     * exists and the list shows a single HEADER row.
     */
    MedAdminDetailsAdapter(EncounterContext encounterContext,
                           InpatientMedAdminEventDetails details,
                           Context context,
                           InpatientEvent inpatientEvent,
                           InpatientEventListener listener,
                           IComponentHost host,
                           Fragment fragment) {
        this.encounterContext = encounterContext;
        this.details = details;
        this.context = context;
        this.event = inpatientEvent;
        this.listener = listener;
        this.host = host;
        this.fragment = fragment;

        buildSections();
    }

    /**
     * Example: highlighting of confidential meds is on, there are no duplicates, and there are two
     * ungrouped medications plus one linked group of three that has a link type. The sections are
     * then [HEADER, HIDDEN_MED_HEADER], [MED_INFO, MED_INFO] and [LINKED_MEDICATIONS_HEADER
     * followed by three MED_INFO], giving headerCount 2 and eight rows.
     */
    private void buildSections() {
        // A fresh list replaces the old one, so calling this again from setDetails drops every
        // earlier row.
        sections = new ArrayList<>();

        ArrayList<RowType> header = new ArrayList<>();
        header.add(RowType.HEADER);

        if (details != null && details.isHighlightConfMeds()) {
            header.add(RowType.HIDDEN_MED_HEADER);
        }

        if (details != null && details.hasDuplicateMedications()) {
            header.add(RowType.DUPLICATE_MEDICATIONS_EXPLANATION);
        }

        headerCount = header.size();

        sections.add(new Section(
                null, // no name
                header, // items
                false // isGroup
        ));

        // With no details the adapter keeps only the header section; the lookups below would
        // otherwise dereference null.
        if (details == null) {
            return;
        }

        if (details.getMedications() != null) {
            ArrayList<RowType> section = new ArrayList<>();
            for (InpatientMedAdminEventDetails.MedicationInstance medicationInstance :
                    details.getMedications()) {
                addMedicationRow(medicationInstance, section);
            }

            // An empty medication list adds no section, so no zero-row section is created here.
            if (section.size() > 0) {
                // add section
                Section sectionItem = new Section(
                        null,
                        section,
                        false // isGroup
                );
                sections.add(sectionItem);
            }
        }

        if (details.getLinkedMedications() == null) {
            return;
        }

        for (InpatientMedAdminEventDetails.LinkedMedicationsGroup linkedMedicationsGroup :
                details.getLinkedMedications()) {
            // A group with a null medication list gets no section and no header row; hasHeaderRow
            // skips such groups for the same reason.
            if (linkedMedicationsGroup.getMedications() == null) {
                continue;
            }

            ArrayList<RowType> section = new ArrayList<>();

            for (InpatientMedAdminEventDetails.MedicationInstance medicationInstance :
                    linkedMedicationsGroup.getMedications()) {
                addMedicationRow(medicationInstance, section);
            }

            if (section.size() > 0) {
                String headerName = null;

                if (linkedMedicationsGroup.getOrderLinkType() != null) {
                    headerName = linkedMedicationsGroup.getOrderLinkType()
                            .getName(context);

                    // The header row is inserted at index 0 after the medication rows, so it leads
                    // the section. Because the section is a group, isDividerPosition leaves both
                    // its first and second rows without a divider.
                    section.add(0, RowType.LINKED_MEDICATIONS_HEADER);
                }

                // add section
                Section sectionItem = new Section(
                        headerName,
                        section,
                        true // isGroup
                );
                sections.add(sectionItem);
            }
        }
    }

    /**
     * Returns the isGroup flag of the section that contains position, by adding section sizes
     * until the running total passes it. With sizes 2, 2 and 4, position 5 first falls below the
     * total 8 in the third section and returns true.
     */
    private Boolean isGroupPosition(int position) {
        int sectionPosition = 0;

        for (Section section : sections) {
            sectionPosition += section.getItems().size();
            if (sectionPosition > position) {
                return section.isGroup();
            }
        }

        // bad state
        throw new IllegalStateException("Unable to determine IsGroup for position");
    }

    /**
     * Each medication instance adds exactly one MED_INFO row; findMedicationInstance relies on
     * this one-to-one order to map rows back to instances.
     */
    private void addMedicationRow(InpatientMedAdminEventDetails.MedicationInstance medicationInstance,
                                  ArrayList<RowType> section) {
        section.add(RowType.MED_INFO);
    }

    /**
     * Finds the linked group shown at a position by counting rows past the header section. Each
     * LINKED_MEDICATIONS_HEADER row is taken as the next entry of getLinkedMedications() that has an
     * order link type and medications, so header rows must appear in that list's order.
     */
    private InpatientMedAdminEventDetails.LinkedMedicationsGroup findLinkedGroup(final int position) {
        int rowCounter = headerCount; // rows in the header section
        int sectionHeaderIterator = 0;
        InpatientMedAdminEventDetails.LinkedMedicationsGroup medicationsGroup = null;

        for (int i = 1; i < sections.size(); i++) {
            Section section = sections.get(i);

            for (RowType rowType : section.getItems()) {
                if (rowType == RowType.LINKED_MEDICATIONS_HEADER) {
                    // Skips groups that got no header row in buildSections. hasHeaderRow applies
                    // the same conditions, so the index stays aligned with the header rows met so
                    // far.
                    while (!hasHeaderRow(details.getLinkedMedications().get(sectionHeaderIterator))) {
                        sectionHeaderIterator++;
                    }
                    medicationsGroup = details.getLinkedMedications().get(sectionHeaderIterator);
                    sectionHeaderIterator++;
                }

                // Rows after a header return the group of the most recent header, so medication
                // rows inside a linked section resolve to that section's group as well.
                if (position == rowCounter) {
                    return medicationsGroup;
                }

                rowCounter++;
            }
        }

        return medicationsGroup;
    }

    /**
     * Mirrors the conditions under which buildSections inserts a LINKED_MEDICATIONS_HEADER row: a
     * link type and at least one medication.
     */
    private boolean hasHeaderRow(InpatientMedAdminEventDetails.LinkedMedicationsGroup group) {
        return group.getOrderLinkType() != null
                && group.getMedications() != null
                && !group.getMedications().isEmpty();
    }

    /**
     * Flattens the ungrouped medications and then each linked group's medications in list order,
     * the same order in which buildSections emitted MED_INFO rows. It hands out the next instance
     * each time a MED_INFO row is passed. Example, with rows from position 2 being MED_INFO,
     * MED_INFO, LINKED_MEDICATIONS_HEADER, MED_INFO: position 5 passes three MED_INFO rows and
     * returns the third instance. A header row returns the instance before it.
     */
    private InpatientMedAdminEventDetails.MedicationInstance findMedicationInstance(final int position) {
        // Counting starts after the header section because the loop below begins at section 1.
        int positionCounter  = headerCount; // rows in the header section
        ArrayList<InpatientMedAdminEventDetails.MedicationInstance> medicationInstances =
                new ArrayList<>();
        if (details.getMedications() != null) {
            medicationInstances.addAll(details.getMedications());
        }
        if (details.getLinkedMedications() != null) {
            for (InpatientMedAdminEventDetails.LinkedMedicationsGroup linkedMedicationsGroup :
                    details.getLinkedMedications()) {
                if (linkedMedicationsGroup.getMedications() != null) {
                    medicationInstances.addAll(linkedMedicationsGroup.getMedications());
                }
            }
        }


        int medicationIterator = 0;
        InpatientMedAdminEventDetails.MedicationInstance medicationInstance = null;
        for (int i = 1; i < sections.size(); i++) {
            Section section = sections.get(i);

            for (int j = 0; j < section.getItems().size(); j++) {
                RowType sectionItem = section.getItems().get(j);

                if (sectionItem == RowType.MED_INFO) {
                    medicationInstance = medicationInstances.get(medicationIterator);
                    medicationIterator++;
                }

                if (position == positionCounter) {
                    return medicationInstance;
                }

                positionCounter++;
            }
        }

        return medicationInstance;
    }

    /**
     * Decides whether a medication row gets a divider. Positions up to headerCount, meaning the
     * header rows and the first row after them, never get one. In an ungrouped section every row
     * gets one when the section has more than one row; in a linked section only rows from the
     * third on get one. Example with sections of 2, 2 and 4 rows: position 3 is true, position 5
     * is false and position 6 is true.
     */
    private Boolean isDividerPosition(int position) {
        if (position < headerCount + 1) { // +1 to account for section header
            return false;
        }

        int sectionItemCounter = 0;

        for (Section section : sections) {
            // add this section to counter because we are overflowing
            // and want to check if the divider is in this section
            sectionItemCounter += section.getItems().size();

            if (sectionItemCounter > position) {
                if (section.isGroup()) { // this is a linked meds section
                    // no divider on the first two rows of the section
                    int positionInSection = sectionItemCounter - section.getItems().size();
                    return position > (positionInSection + 1);
                } else {
                    // no divider when the section has a single row
                    return section.getItems().size() > 1;
                }
            }
        }

        // A position beyond every section falls through to true.
        return true;
    }

    @Override
    public int getItemCount() {
        int count = 0;


        for (Section section : sections) {
            count += section.getItems().size();
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int positionCounter = 0;

        for (Section section : sections) {
            positionCounter += section.getItems().size();

            if (positionCounter > position) {
                // Subtracting the section's start turns the adapter position into an index inside
                // this section.
                RowType rowType = section.getItems().get(position - (positionCounter - section.getItems().size()));

                // ORDERING_PROVIDER and STATUS rows have no view type
                switch (rowType) {
                    // These numbers must match the viewType checks in onCreateViewHolder.
                    case HEADER:
                        return 0;
                    case DUPLICATE_MEDICATIONS_EXPLANATION:
                        return 6;
                    case MED_INFO:
                        return 1;
                    case LINKED_MEDICATIONS_HEADER:
                        return 4;
                    case HIDDEN_MED_HEADER:
                        return 5;
                }
            }
        }

        throw new IllegalStateException("Unable to determine viewtype for position");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        // The theme is null when no organization context or organization is available; binders
        // receive it as it is.
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization = context != null ? context.getOrganization() : null;
        IPETheme theme = organization != null ? organization.getTheme() : null;

        // The background is reset to white on every bind, recycled views included.
        holder.itemView.setBackgroundColor(
                holder.itemView.getResources().getColor(R.color.wp_White));

        // The instanceof checks that follow are independent, so a holder matching more than one
        // type is bound by each matching branch.
        if (holder instanceof MedAdminInfoViewHolder) {
            MedInfoBinder medVh = (MedInfoBinder) holder;
            InpatientMedAdminEventDetails.MedicationInstance medicationInstance =
                    findMedicationInstance(position);
            Boolean isGroup = isGroupPosition(position);
            Boolean isDivider = isDividerPosition(position);

            medVh.bindMedication(
                    medicationInstance,
                    encounterContext,
                    isGroup,
                    theme,
                    listener,
                    isDivider,
                    details);

            // Extra content is bound only for medications that report inline education.
            if(medicationInstance.hasInlineEducation()) {
                ((MedAdminInfoViewHolder)holder).bindExtraContent(medicationInstance, host, encounterContext, fragment);
            }
        }

        if (holder instanceof EventDetailsHeaderViewHolder) {
            EventDetailsHeaderViewHolder vh = (EventDetailsHeaderViewHolder)holder;
            vh.bind(event);
        }

        if (holder instanceof SectionHeaderViewHolder) {
            SectionHeaderViewHolder vh = (SectionHeaderViewHolder)holder;
            vh.bindGroup(findLinkedGroup(position), theme);
        }

        if (holder instanceof MedAdminHiddenHeaderViewHolder) {
            MedAdminHiddenHeaderViewHolder vh = (MedAdminHiddenHeaderViewHolder)holder;
            // details is non-null here because a HIDDEN_MED_HEADER row exists only after details
            // was set.
            vh.bindHiddenMeds(details.isHighlightConfMeds(), details.getProxiesWhoCantAccessConfMeds(), theme);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View view = inflater.inflate(
                    R.layout.event_details_header_view_holder,
                    parent,
                    false);

            return new EventDetailsHeaderViewHolder(view);
        }

        if (viewType == 5) {
            View view = inflater.inflate(
                    R.layout.event_details_med_admin_hidden_header,
                    parent,
                    false);

            return new MedAdminHiddenHeaderViewHolder(view);
        }

        if (viewType == 1) {
            View view = inflater.inflate(
                    R.layout.event_details_med_admin_info,
                    parent,
                    false);

            return new MedAdminInfoViewHolder(view);
        }

        if (viewType == 4) {
            View view = inflater.inflate(
                    R.layout.event_details_section_header,
                    parent,
                    false);

            return new SectionHeaderViewHolder(view);
        }

        if (viewType == 6) {
            View view = inflater.inflate(
                    R.layout.event_details_duplicate_medications_explanation,
                    parent,
                    false);

            // The duplicate-medications explanation uses a plain holder; no branch in
            // onBindViewHolder matches it, so binding only sets its white background.
            return new RecyclerView.ViewHolder(view) {};
        }

        // Any view type not produced by getItemViewType ends here.
        throw new IllegalArgumentException("Invalid Viewtype");
    }

    /**
     * Sets the adapter's data and refreshes the UI
     */
    public void setDetails(InpatientMedAdminEventDetails details) {
        // Sections and headerCount must be rebuilt before notifyDataSetChanged, since the refresh
        // immediately asks for counts and view types.
        this.details = details;

        buildSections();
        notifyDataSetChanged();
    }

    /**
     * Row kinds; getItemViewType maps five of them to view types.
     */
    private enum RowType {
        HEADER,
        HIDDEN_MED_HEADER,
        MED_INFO,
        ORDERING_PROVIDER,
        STATUS,
        LINKED_MEDICATIONS_HEADER,
        DUPLICATE_MEDICATIONS_EXPLANATION
    }

    /**
     * One run of consecutive rows. isGroup is true only for linked medication sections, and it
     * sets the group flag and divider rule for their rows.
     */
    private class Section {
        private String name;
        private ArrayList<RowType> items;
        private Boolean isGroup;

        Section(String name, ArrayList<RowType> items, Boolean isGroup) {
            this.name = name;
            this.items = items;
            this.isGroup = isGroup;
        }

        Boolean isGroup() {
            return isGroup;
        }

        ArrayList<RowType> getItems() {
            return items;
        }
    }
}
