/*
 * Holds one health reading and the metadata to send with it, in a form shaped for Gson
 * serialization. Typed values live in @Transient fields, which Gson leaves out by default, and
 * each setter also writes a matching serialized field, such as dataType with typeString or
 * dateTaken with dateString. Strict and loose metadata maps are filled either one key at a time or
 * from Health Connect record Metadata through setRecordMetadata. The companion builders create a
 * numeric or string subclass, always set the source, and then call only the setters whose optional
 * arguments are non-null.
 */
package epic.mychart.android.library.externalaccounts.shared.models

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.DeviceType
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.LooseMetadataKey
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.NetworkType as NetworkTypeValue
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.RecordingMethod as RecordingMethodValue
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.StrictMetadataKey
import epic.mychart.android.library.utilities.DateUtil
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 *  An abstract class that wraps information used to create a reading to be posted to the server
 */
abstract class NewFlowsheetReading {

    // Internal properties
    @Transient private var dateTaken: Date? = null
    @Transient private var device: Device? = null
    @Transient private var unit: FlowsheetReadingUnit? = null
    /**
     * Stays -1 until setDataType is called, and typeString stays empty until then too, so a caller
     * can't tell "unset" from the serialized value alone.
     */
    @Transient private var dataType: Int = -1 // will remain -1 if not set
    @JsonAdapter(GsonUtil.ListToMapAdapter::class)
    @SerializedName("StrictMetadata") private var strictMetadata: HashMap<String, String> = HashMap()
    @JsonAdapter(GsonUtil.ListToMapAdapter::class)
    @SerializedName("LooseMetadata") private var looseMetadata: HashMap<String, String> = HashMap()
    /**
     * Defaults to true, but the NetworkType loose metadata entry is written only when setWifiOnly
     * is called, so an untouched reading sends no network type.
     */
    @Transient private var wifiOnly: Boolean = true

    // Values to send to the server
    @SerializedName("IsEdited") private var isEdited: Boolean = false
    @SerializedName("Line") private lateinit var line: String
    @Suppress("unused")
    @SerializedName("Unit") private var unitString: String? = null
    @SerializedName("ExternalSource") private var sourceString: String = ""
    @SerializedName("InstantTaken") private var dateString: String = ""
    @SerializedName("DataType") private var typeString: String = ""
    @Transient
    private var source: FlowsheetReadingExternalSource = FlowsheetReadingExternalSource.UNKNOWN

    /**
     * Taken from the default time zone when the object is built, not from dateTaken, so a reading
     * built in one zone and dated in another still reports the zone at construction.
     */
    @SerializedName("TimeZone")
    private var timeZoneId: String = TimeZone.getDefault().id

    //region Getters
    abstract fun getValue(): Any?

    fun getDataType(): Int {
        return dataType
    }

    /**
     * Keys are stored as the enum's toString(), matching putLooseMetadata, so lookups and writes
     * must use the same key type.
     */
    fun getLooseMetadataValue(key: LooseMetadataKey): String? {
        return looseMetadata[key.toString()]
    }

    fun getDateTaken(): Date? {
        return this.dateTaken
    }

    fun getOriginalSource(): String? {
        return getLooseMetadataValue(LooseMetadataKey.OriginalSource)
    }
    //endregion

    //region Setters
    fun setDataType(dataType: Int) {
        this.dataType = dataType
        this.typeString = dataType.toString()
    }

    /**
     * Reads the millis in the default time zone. Seconds are always zeroed. Aggregation also
     * zeroes hour and minute, which moves the time to the start of that day. Milliseconds are
     * never cleared: 14:37:52.250 becomes 00:00:00.250 when aggregated and 14:37:00.250 when not.
     */
    fun setDateFromMillis(endTimeMillis: Long, shouldAggregate: Boolean) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = endTimeMillis

        if (shouldAggregate) {
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE))
        }
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND))

        setDateTaken(calendar.time)
    }

    @Suppress("unused")
    fun setDevice(device: Device?) {
        this.device = device

        device?.manufacturer?.let {
            putLooseMetadata(LooseMetadataKey.SourceDeviceManufacturer,
                it
            )
        }
        device?.model?.let {
            putLooseMetadata(LooseMetadataKey.SourceDeviceModel,
                it
            )
        }
        val deviceType = when (device?.type) {
            Device.TYPE_WATCH -> DeviceType.Watch
            Device.TYPE_PHONE -> DeviceType.Phone
            Device.TYPE_SCALE -> DeviceType.Scale
            Device.TYPE_RING -> DeviceType.Ring
            Device.TYPE_HEAD_MOUNTED -> DeviceType.HeadMounted
            Device.TYPE_FITNESS_BAND -> DeviceType.FitnessBand
            Device.TYPE_CHEST_STRAP -> DeviceType.ChestStrap
            Device.TYPE_SMART_DISPLAY -> DeviceType.SmartDisplay
            else -> null
        }
        deviceType?.let { putLooseMetadata(LooseMetadataKey.SourceDeviceType, it.toString()) }
    }

    /**
     * Maps Health Connect metadata into this reading: the record id becomes the UUID strict entry,
     * the origin package becomes OriginalSource, and then the recording method and device are
     * applied.
     */
    fun setRecordMetadata(metadata: Metadata) {
        setUuid(metadata.id)
        addOriginalSource(metadata.dataOrigin.packageName)
        applyRecordingMethod(metadata.recordingMethod)
        setDevice(metadata.device)
    }

    fun setUnit(unit: FlowsheetReadingUnit?) {
        this.unit = unit
        this.unitString = unit?.toString()
    }

    open fun setSource(source: FlowsheetReadingExternalSource) {
        this.source = source
        sourceString = source.string
    }

    fun putLooseMetadata(key: LooseMetadataKey, value: String) {
        looseMetadata[key.toString()] = value
    }

    fun putStrictMetadata(key: StrictMetadataKey, value: String) {
        strictMetadata[key.toString()] = value
    }

    /**
     * Only three recording methods are mapped. Manual entry goes into strict metadata as "1", the
     * two automatic kinds go into loose metadata, and null or any other value writes nothing.
     */
    fun applyRecordingMethod(recordingMethod: Int?) {
        when (recordingMethod) {
            Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED -> putLooseMetadata(LooseMetadataKey.RecordingMethod,
                RecordingMethodValue.AutomaticallyRecorded.toString()
            )
            Metadata.RECORDING_METHOD_ACTIVELY_RECORDED -> putLooseMetadata(LooseMetadataKey.RecordingMethod,
                RecordingMethodValue.ActivelyRecorded.toString()
            )
            Metadata.RECORDING_METHOD_MANUAL_ENTRY -> putStrictMetadata(StrictMetadataKey.ManuallyEntered, "1")
        }
    }

    abstract fun setValue(obj: Any?)

    fun addOriginalSource(originalSourcePackage: String?) {
        originalSourcePackage?.let {
            putLooseMetadata(
                LooseMetadataKey.OriginalSource,
                it
            )
        }
    }

    /**
     * Keeps the Date and its server-format string together, so both serialized and typed views
     * stay in step.
     */
    fun setDateTaken(dateTaken: Date?) {
        this.dateTaken = dateTaken
        this.dateString = DateUtil.formatDateWithType(null, dateTaken, DateUtil.DateFormatType.SERVER)
    }

    /**
     * Each key must be a StrictMetadataKey and each value a String, or the casts throw
     * ClassCastException part-way through, leaving earlier entries already written.
     */
    fun putAllStrictMetadata(metadata: Map<*, *>) {
        metadata.entries.forEach {
            strictMetadata[(it.key as StrictMetadataKey).toString()] = it.value as String
        }
    }

    @Suppress("unused")
    fun setWifiOnly(isWifiOnly: Boolean) {
        this.wifiOnly = isWifiOnly
        putLooseMetadata(
            LooseMetadataKey.NetworkType,
            (if (isWifiOnly) NetworkTypeValue.WiFiOnly else NetworkTypeValue.WiFiAndCellular).toString()
        )
    }

    /**
     * A null uuid leaves any existing UUID entry unchanged.
     */
    fun setUuid(uuid: String?) {
        uuid?.let {
            putStrictMetadata(StrictMetadataKey.UUID, it)
        }
    }
    //endregion

    companion object {

        /**
         * Convenience method for creating a NewFlowsheetReading without having to call
         * any of its setters, or specify parameters you don't need to.
         */
        @Suppress("unused")
        @JvmStatic
        fun buildNumericReading(value: Number,
                                 source: FlowsheetReadingExternalSource = FlowsheetReadingExternalSource.UNKNOWN,
                                 dataType: Int? = null, unit: FlowsheetReadingUnit? = null,
                                 dateMillis: Long? = null, shouldAggregate: Boolean = false, originalSource: String? = null,
                                 wifiOnly: Boolean? = null): NewFlowsheetReading {
            // The number is widened to Double, so an Int 72 is stored as 72.0. shouldAggregate has
            // an effect only when dateMillis is given.
            val reading = NewNumericReading(value.toDouble())
            reading.setSource(source)

            dataType?.let { reading.setDataType(it) }
            unit?.let { reading.setUnit(it) }
            dateMillis?.let { reading.setDateFromMillis(it, shouldAggregate) }
            originalSource?.let { reading.addOriginalSource(it) }
            wifiOnly?.let { reading.setWifiOnly(it) }

            return reading
        }

        /**
         * Convenience method for creating a NewFlowsheetReading without having to call
         * any of its setters, or specify parameters you don't need to.
         */
        @Suppress("unused")
        @JvmStatic
        fun buildStringReading(value: String,
                                source: FlowsheetReadingExternalSource = FlowsheetReadingExternalSource.UNKNOWN,
                                dataType: Int? = null, unit: FlowsheetReadingUnit? = null,
                                date: Date? = null, originalSource: String? = null,
                                wifiOnly: Boolean? = null): NewFlowsheetReading {
            // Unlike the numeric builder, takes a Date and stores it as is, with no rounding of
            // seconds or aggregation to the day.
            val reading =
                NewStringReading(
                    value
                )
            reading.setSource(source)

            dataType?.let { reading.setDataType(it) }
            unit?.let { reading.setUnit(it) }
            date?.let { reading.setDateTaken(it) }
            originalSource?.let { reading.addOriginalSource(it) }
            wifiOnly?.let { reading.setWifiOnly(it) }

            return reading
        }
    }
}
