/*
 * Gson-mapped details for a medication administration event. It holds standalone medications and
 * groups of medications linked by an order link type, plus flags about confidential medications.
 * MedicationInstance derives the per-medication display values: whether it was administered, its
 * status text and icon, its dose description and its inline education ID. hasDuplicateMedications
 * checks for repeats among standalone names and among linked groups separately. The enum constants
 * map from numeric JSON strings through SerializedName.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.utilities.EventTimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InpatientMedAdminEventDetails {
    @SerializedName("Medications")
    private ArrayList<MedicationInstance> _medications;
    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedicationsGroup> _linkedMedications;
    @SerializedName("HighlightConfMeds")
    private boolean _highlightConfMeds;
    /**
     * Exposed untouched through getProxiesWhoCantAccessConfMeds.
     */
    @SerializedName("ProxiesWhoCantAccessConfMeds")
    private List<String> _proxiesWhoCantAccessConfMeds;

    /**
     * A group of medications joined by one link type, such as OR or AND.
     */
    public class LinkedMedicationsGroup {
        @SerializedName("Medications")
        private ArrayList<MedicationInstance> _medications;
        @SerializedName("OrderLinkType")
        private OrderLinkType _orderLinkType;

        public ArrayList<MedicationInstance> getMedications() {
            return _medications;
        }

        public OrderLinkType getOrderLinkType() {
            return _orderLinkType;
        }
    }

    /**
     * One medication entry. For timestamps, the ISO strings are preferred over the Date instants
     * whenever they parse.
     */
    public class MedicationInstance implements IInlineEducationSource {
        @SerializedName("Name")
        private String _name;
        @SerializedName("AdminStatus")
        private AdminStatusType _adminStatus;
        @SerializedName("IsDiscontinued")
        private boolean _isDiscontinued;
        @SerializedName("AdministeringProvider")
        private InpatientEventDetailsProvider _administeringProvider;
        @SerializedName("ReasonNotGiven")
        private String _reasonNotGiven;
        @SerializedName("InstantTaken")
        private Date _instantTaken;
        @SerializedName("InstantTakenISO")
        private String _instantTakenISO;
        @SerializedName("InstantDue")
        private Date _instantDue;
        @SerializedName("InstantDueISO")
        private String _instantDueISO;
        @SerializedName("ActionName")
        private String _actionName;
        @SerializedName("Dose")
        private String _dose;
        @SerializedName("Frequency")
        private String _frequency;
        @SerializedName("Route")
        private String _route;
        @SerializedName("OrderID")
        private String _ordID;
        @SerializedName("IsHiddenFromProxies")
        private boolean _isHiddenFromProxies;
        @SerializedName("OrderingProvider")
        private InpatientEventDetailsProvider _orderingProvider;
        @SerializedName("HasEducationSource")
        private boolean _hasEducationSource;
        @SerializedName("DoseUnit")
        private String _doseUnit;

        /**
         * A null status gives false. UNKNOWN combined with discontinued gives true, and DUE gives
         * false. Any other status is true only when the due instant, taken instant and action name
         * are all present. For example, SKIPPED with all three present counts as administered.
         */
        public Boolean isAdministered() {
            if (_adminStatus != null) {
                if (_adminStatus.equals(AdminStatusType.UNKNOWN) && _isDiscontinued) {
                    return true;
                } else if (_adminStatus == AdminStatusType.DUE) {
                    return false;
                } else if ((_instantDue != null) && (_instantTaken != null) && (_actionName != null)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * If the status, due instant, taken instant or action name is missing, the result is the
         * discontinued text, or "" when the medication is not discontinued. Otherwise the ISO
         * times are preferred over the instants.
         */
        public String getStatusText(Context context) {
            if ((_adminStatus == null) || (_instantDue == null) || (_instantTaken == null) || (_actionName == null)) {
                if (this._isDiscontinued) {
                    return context.getString(R.string.wp_happening_soon_medication_discontinued);
                }
                return "";
            } else {
                Date instantDue = DateUtil.parseIsoDate(_instantDueISO);
                if (instantDue == null) {
                    instantDue = _instantDue;
                }
                Date instantTaken = DateUtil.parseIsoDate(_instantTakenISO);
                if (instantTaken == null) {
                    instantTaken = _instantTaken;
                }
                // For COMPLETED, the day is added only when the taken time falls on a different
                // day from the due time.
                if (_adminStatus == AdminStatusType.COMPLETED) {
                    if (DateUtil.isSameDay(instantDue, instantTaken)) {
                        return context.getString(R.string.wp_happening_soon_medication_completed, _actionName, DateUtil.formatDate(instantTaken, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
                    }
                    return context.getString(R.string.wp_happening_soon_medication_completed_with_day, _actionName, DateUtil.formatDate(instantTaken, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES), EventTimeFormatter.formatDay(instantTaken, context));
                } else if (StringUtils.isNullOrEmpty(_reasonNotGiven)) {
                    return _actionName;
                } else {
                    // When the reason matches the action name, only the action name is returned,
                    // so the same text is not shown twice.
                    if (!StringUtils.areEqual(_reasonNotGiven, _actionName)) {
                        return context.getString(R.string.wp_happening_soon_medication_not_given_with_reason, _actionName, _reasonNotGiven);
                    }
                    return _actionName;
                }
            }
        }

        /**
         * For example, "12345^2" gives "12345", and an ID without '^' is returned whole.
         */
        @Override
        public String getInlineEducationId() {
            // The order ID is the part before the first '^'
            String[] splitOrdID = _ordID.split("\\^");
            return splitOrdID[0];
        }

        @Override
        public InlineEducationContextProvider.InlineEducationType getInlineEducationType() {
            return InlineEducationContextProvider.InlineEducationType.MEDICATIONS;
        }

        @Override
        public String getInlineEducationQualifier() {
            return "";
        }

        /**
         * True when medication education is enabled for the whole app or when the server flagged
         * this medication as having an education source.
         */
        @Override
        public boolean hasInlineEducation() {
            return (InlineEducationContextProvider.getInstance().isEnabled(getInlineEducationType()) || _hasEducationSource);
        }

        public AdminStatusType getAdminStatus() {
            return _adminStatus;
        }

        public InpatientEventDetailsProvider getAdministeringProvider() {
            return _administeringProvider;
        }

        /**
         * Joins the non-empty values with single spaces in this order: dose, unit, route,
         * frequency. The unit is added only after a dose. For example, dose "5", unit "mg", empty
         * route and frequency "daily" give "5 mg daily". A unit with no dose is dropped.
         */
        public String getDoseDescription() {
            ArrayList<String> descriptionStrings = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(_dose)) {
                descriptionStrings.add(_dose);
                if (!StringUtils.isNullOrEmpty(_doseUnit)) {
                    descriptionStrings.add(_doseUnit);
                }
            }
            if (!StringUtils.isNullOrEmpty(_route)) {
                descriptionStrings.add(_route);
            }
            if (!StringUtils.isNullOrEmpty(_frequency)) {
                descriptionStrings.add(_frequency);
            }

            String description = "";
            for (String descriptionString : descriptionStrings) {
                if (!description.isEmpty()) {
                    description = description.concat(" ");
                }
                description = description.concat(descriptionString);
            }

            return description;
        }

        public String getName2() {
            return _name;
        }

        public InpatientEventDetailsProvider getOrderingProvider() {
            return _orderingProvider;
        }

        /**
         * A null status gives -1. COMPLETED gives the complete icon, and every other status gives
         * the incomplete icon, whether or not the medication is discontinued.
         */
        public int getStatusIconResource() {
            if (_adminStatus != null)
            {
                switch (_adminStatus) {
                    case UNKNOWN:
                        if (_isDiscontinued)
                        {
                            return R.drawable.incomplete_task_or_med;
                        } else {
                            return R.drawable.incomplete_task_or_med;
                        }

                    case COMPLETED:
                        return R.drawable.complete_task_or_med;
                    default:
                        return R.drawable.incomplete_task_or_med;
                }
            }

            return -1;
        }

        public boolean isHiddenFromProxies() {
            return _isHiddenFromProxies;
        }
    }

    /**
     * Gson maps the numeric JSON strings "0" to "4" onto these constants.
     */
    public enum AdminStatusType
    {
        @SerializedName("0")
        UNKNOWN,
        @SerializedName("1")
        COMPLETED,
        @SerializedName("2")
        SKIPPED,
        @SerializedName("3")
        CANCELED,
        @SerializedName("4")
        DUE;
    }

    /**
     * The JSON values are 1, 2 and 4.
     */
    public enum OrderLinkType
    {
        @SerializedName("1")
        FOLLOWED_BY,
        @SerializedName("2")
        OR,
        @SerializedName("4")
        AND;
        /**
         * OR and AND give localized connector words. FOLLOWED_BY and a null context give "".
         */
        public String getName(Context applicationContext) {
            if (applicationContext == null) {
                return "";
            } else {
                switch (this) {
                    case OR:
                        return applicationContext.getString(R.string.wp_happening_soon_medications_linked_or);
                    case AND:
                        return applicationContext.getString(R.string.wp_happening_soon_medications_linked_and);
                }

                return "";
            }
        }
    }

    public ArrayList<LinkedMedicationsGroup> getLinkedMedications() {
        return _linkedMedications;
    }

    public ArrayList<MedicationInstance> getMedications() {
        return _medications;
    }

    public List getProxiesWhoCantAccessConfMeds() {
        return _proxiesWhoCantAccessConfMeds;
    }

    /**
     * Standalone medications are a duplicate when a name repeats. Linked groups are a duplicate
     * when two groups contain the same names in any order: [B, A] and [A, B] both become "[A, B]".
     * Groups with a null medication list are skipped. Two null names also count as a repeat.
     */
    public boolean hasDuplicateMedications() {
        if (_medications != null || _linkedMedications != null) {
            Set<String> medicationNames = new HashSet<>();
            if (_medications != null) {
                for (MedicationInstance medication : _medications) {
                    if (!medicationNames.add(medication.getName2())) {
                        return true;
                    }
                }
            }

            // A fresh set is used so that a standalone name never clashes with a group key.
            medicationNames = new HashSet<>();
            if (_linkedMedications != null) {
                for (LinkedMedicationsGroup medicationGroup : _linkedMedications) {
                    if (medicationGroup.getMedications() == null) {
                        continue;
                    }
                    // Groups are compared by their sorted medication names
                    List<String> convertedMedications = new ArrayList<>();
                    for (MedicationInstance medication : (ArrayList<MedicationInstance>) medicationGroup.getMedications()) {
                        convertedMedications.add(medication.getName2());
                    }
                    Collections.sort(convertedMedications);
                    if (!medicationNames.add(convertedMedications.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isHighlightConfMeds() {
        return _highlightConfMeds;
    }
}
