package epic.mychart.android.library.externalaccounts.shared.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.utilities.ThisDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The External Account Info for a specific type of device
 */
public class ExternalAccountInfo
{
    // region Members

    @SerializedName("AllowExternalAccountLinking")
    private boolean _allowExternalAccountLinking = false;

    /**
     * Gson may set this list to null, which updateLinkState replaces with an empty list.
     */
    @SerializedName("AllowedRows")
    private List<AllowedRowInformation> _allowedRows = new ArrayList<>();

    @SerializedName("Devices")
    private List<LinkedDevice> _linkedDevices = new ArrayList<>();

    @SerializedName("LinkInformation")
    private LinkInformation _linkInformation = new LinkInformation();

    /**
     * Zero or negative values, including a missing field set to 0, are read back as 90 by
     * getMaxSyncDays.
     */
    @SerializedName("MaxSyncDays")
    private int _maxSyncDays = 90;

    /**
     * Not serialized, and not restored from a Parcel, so it is GOOGLE_FIT until setSource is
     * called.
     */
    private FlowsheetReadingExternalSource source = FlowsheetReadingExternalSource.GOOGLE_FIT;

    //Array of the allowed row types from the MyChart Rows
    private int[] allowedRowTypes = null;

    //HashMap of the allowed row types from the MyChart Rows and their row unit
    private HashMap unitsByType;

    // endregion

    public ExternalAccountInfo()
    {
    }

    /**
     * Read order is a one-element boolean array, allowed rows, linked devices, link information,
     * max sync days, then a count and that many ints. The writer must use the same order.
     */
    public ExternalAccountInfo(Parcel in)
    {
        // readBooleanArray needs the array length to match the written length, so the writer must
        // write exactly one boolean.
        boolean[] allowExternalLinking = new boolean[1];
        in.readBooleanArray(allowExternalLinking);
        _allowExternalAccountLinking = allowExternalLinking[0];

        in.readTypedList(_allowedRows, AllowedRowInformation.CREATOR);
        in.readTypedList(_linkedDevices, LinkedDevice.CREATOR);

        _linkInformation = in.readParcelable( LinkInformation.class.getClassLoader());
        _maxSyncDays = in.readInt();

        // A count of 0 or less leaves allowedRowTypes null, and no int array is read.
        int rowTypeCount = in.readInt();
        if (rowTypeCount > 0)
        {
            allowedRowTypes = new int[rowTypeCount];
            in.readIntArray(allowedRowTypes);
        }
    }

    /**
     * Gets the allowed rows
     * @return List of allowed row information
     */
    public List<AllowedRowInformation> getAllowedRows()
    {
        return _allowedRows;
    }

    /**
     * Sets the source of the external devices
     * @param src source from the Flowsheet Reading External Source
     */
    public void setSource(FlowsheetReadingExternalSource src)
    {
        source = src;
    }

    /**
     * Checks if the current External Account is linked to another orgs account
     * @param currentOrgId The current organization's id
     * @return     True if the account is linked on another account false otherwise
     */
    public boolean isLinkedToOtherAccount(String currentOrgId)
    {
        for (LinkedDevice linkedDevice : _linkedDevices)
        {
            // The first device whose id matches the org, ignoring case, decides the result. The
            // result is true only when that device is paired to a different client id than this
            // device.
            if(linkedDevice.getId().equalsIgnoreCase(currentOrgId))
            {
                return !ThisDevice.getOrCreateDeviceId().equalsIgnoreCase(linkedDevice.getPairedClientId());
            }
        }
        return false;
    }

    /**
     * Gets the allowed row types from the Allowed Rows
     * @return Array of the allowed row types
     */
    public int[] getAllowedTypes()
    {
        return allowedRowTypes;
    }

    /**
     * Gets the Link Information
     * @return The link information
     */
    public LinkInformation getLinkInformation()
    {
        return _linkInformation;
    }

    /**
     * Gets the Linked Devices list
     * @return The Linked Devices list
     */
    public List<LinkedDevice> getLinkedDevices()
    {
        return _linkedDevices;
    }

    /**
     * Get the max sync days
     * @return the maximum days that can be sync'd
     */
    public int getMaxSyncDays()
    {
        // For example, 0 or -5 gives 90, and 30 gives 30.
        return _maxSyncDays > 0 ? _maxSyncDays : 90;
    }

    /**
     * Get the source
     * @return the Flowsheet Reading External Source
     */
    public FlowsheetReadingExternalSource getSource()
    {
        return source;
    }

    /**
     * Gets the row units by their row type
     * @return Map of AllowedRowInformation row types and units
     */
    public HashMap getUnitsByType()
    {
        // Built once and cached, so rows removed later by updateLinkState still appear here. Rows
        // with an empty unit are skipped, and a repeated type keeps the last row's unit.
        if(unitsByType == null)
        {
             unitsByType = new HashMap<>();

             for(AllowedRowInformation allowedRow : _allowedRows)
             {
                 String unit = allowedRow.getUnit();

                 if(!StringUtils.isNullOrEmpty(unit))
                 {
                     unitsByType.put(allowedRow.getType(), unit);
                 }
             }
        }
        return unitsByType;
    }

    /**
     * Gets allow external account linking
     * @return  Returns boolean for allowing external account linking
     */
    public boolean isAllowExternalAccountLinking()
    {
        return _allowExternalAccountLinking;
    }

    /**
     * Adds to the allowed row types, so that the row types can be counted.
     * The row types are calculated in conjunction with the enabled datatypes.
     * Calculates if the external account can be linked
     */
    public void updateLinkState()
    {
        ArrayList<Integer> allowedTypes = new ArrayList<>();

        //Populate AllowedRows if it is null
        if(_allowedRows == null)
        {
            _allowedRows = new ArrayList<>();
        }

        //Populate linked devices if it is null
        if(_linkedDevices == null)
        {
            _linkedDevices = new ArrayList<>();
        }

        AllowedRowInformation systolicRow = null;
        AllowedRowInformation diastolicRow = null;

        //Separate systolic and diastolic type rows
        for (AllowedRowInformation allowedRow : _allowedRows)
        {
            int type = allowedRow.getType();
            // Blood pressure rows bypass isSupportedBySource and are only counted as a pair, after
            // the loop.
            if (type == 32007)
            {
                systolicRow = allowedRow;
            }
            else if (type == 32008)
            {
                diastolicRow = allowedRow;
            }
            else if (FlowsheetMetricMapper.isSupportedBySource(type, source)) // the type is supported by the source
            {
                allowedTypes.add(type);
            }
        }

        // Both blood pressure (BP) rows - systolic and diastolic - must be in Allowed Rows.
        // If only one of them is there, it is removed from Allowed Rows and not added to allowedTypes.
        if (systolicRow != null && diastolicRow != null)
        {
            allowedTypes.add(32007); // BP_systolic
            allowedTypes.add(32008);  // BP_diastolic
        }
        else if (systolicRow != null)
        {
            // A lone systolic or diastolic row is dropped from _allowedRows, so neither
            // getAllowedRows nor getAllowedTypes exposes half a pair.
            _allowedRows.remove(systolicRow);
        }
        else if (diastolicRow != null)
        {
            _allowedRows.remove(diastolicRow);
        }


        //Copy them over to an int array.
        allowedRowTypes = allowedTypes.stream().mapToInt(Integer::intValue).toArray();

        // Rows can be non-empty while no type is supported by the source, and this also turns
        // linking off.
        if (_allowedRows.isEmpty() || allowedRowTypes == null || allowedRowTypes.length == 0)
        {
            _allowExternalAccountLinking = false;

            // If there are no allowedRows or allowedTypes for the current patient, then we need to ensure we are unlinked.
            if (_linkInformation.isDeviceLinked() && _linkInformation.isPatientLinked())
            {
                _linkInformation.setDeviceLinked(false);
                _linkInformation.setPatientLinked(false);
            }
        }

        //For the Bluetooth Low Energy source, keep the stored organization map in line with the link information.
        if (source == FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
        {
            //Check whether we have a mapped organization, and unlink accounts if this device is no longer linked
            LinkedOrganizationMap linkedOrganizationMap = LinkedOrganizationStorage.getMapForCurrentOrg();

            // There is no stored organization map but the device is still linked, so the device is
            // unlinked for this source.
            if (linkedOrganizationMap == null)
            {
                if (_linkInformation.isDeviceLinked())
                {
                    ExternalAccountLinker.unlinkAccount(null, source, null);
                }
            }
            else
            {
                //If the device is not linked to any account we need to make sure the map is removed
                if (!_linkInformation.isDeviceLinked())
                {
                    LinkedOrganizationStorage.unlinkMap();
                }
                else
                {
                    // When the map belongs to another patient, it is left untouched.
                    if (linkedOrganizationMap.isLinkedToCurrentPatient())
                    {
                        //The organization stored as the one with the account should have patient details. If it is not linked, we want to remove the map.
                        if (!_linkInformation.isPatientLinked())
                        {
                            LinkedOrganizationStorage.unlinkMap();
                        }
                        else
                        {
                            // allowedRowTypes and the link flags are already updated above, so the
                            // map receives the current state.
                            LinkedOrganizationStorage.updateMapWithInfo(this);
                        }
                    }
                }
            }
        }
    }

    // region Parcelable methods

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public ExternalAccountInfo createFromParcel(Parcel parcel)
        {
            return new ExternalAccountInfo(parcel);
        }

        @Override
        public ExternalAccountInfo[] newArray(int i)
        {
            return new ExternalAccountInfo[i];
        }
    };

    //endregion
}
