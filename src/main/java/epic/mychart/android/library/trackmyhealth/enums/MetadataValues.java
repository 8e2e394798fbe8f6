package epic.mychart.android.library.trackmyhealth.enums;

import android.content.Context;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;

/**
 * Keys and values of the metadata sent with a flowsheet reading. Strict metadata is stored with the
 * reading and shown to the user; loose metadata only describes where the reading came from.
 */
public final class MetadataValues {

    private MetadataValues() {
    }

    public enum StrictMetadataKey {
        UUID,
        ManuallyEntered,
        BloodGlucoseMealTime,
        VO2MaxTestType,
        InsulinDeliveryReason;

        /**
         * Returns null when the key matches no constant.
         */
        @Nullable
        public static StrictMetadataKey getEnum(String key) {
            for (StrictMetadataKey value : values()) {
                if (value.toString().equals(key)) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum LooseMetadataKey {
        OriginalSource,
        SourceDeviceManufacturer,
        SourceDeviceModel,
        SourceDeviceType,
        RecordingMethod,
        NetworkType,
        ExternalSourceName
    }

    public enum DeviceType {
        Watch,
        Phone,
        Scale,
        Ring,
        HeadMounted,
        FitnessBand,
        ChestStrap,
        SmartDisplay
    }

    public enum NetworkType {
        WiFiOnly,
        WiFiAndCellular
    }

    public enum RecordingMethod {
        AutomaticallyRecorded,
        ActivelyRecorded
    }

    public enum ExternalSourceName {
        GoogleFit,
        HealthConnect
    }

    public enum BloodGlucoseMealTime {
        Fasting,
        Preprandial,
        Postprandial
    }

    public enum VO2MaxTestType {
        PredictionNonExercise,
        MaxExercise,
        PredictionSubMaxExercise
    }

    public enum InsulinDeliveryReason {
        Bolus,
        Basal
    }

    /**
     * The text shown for a strict metadata value: the meal time of a blood glucose reading or the
     * test type of a VO2 max reading. Returns null for other keys and for values matching no constant.
     */
    @Nullable
    public static String getDisplayString(Context context, StrictMetadataKey key, String value) {
        if (context == null || key == null || value == null) {
            return null;
        }
        switch (key) {
            case BloodGlucoseMealTime:
                if (BloodGlucoseMealTime.Fasting.toString().equals(value)) {
                    return context.getString(R.string.wp_metadata_blood_glucose_fasting);
                } else if (BloodGlucoseMealTime.Preprandial.toString().equals(value)) {
                    return context.getString(R.string.wp_metadata_blood_glucose_preprandial);
                } else if (BloodGlucoseMealTime.Postprandial.toString().equals(value)) {
                    return context.getString(R.string.wp_metadata_blood_glucose_postprandial);
                }
                return null;
            case VO2MaxTestType:
                if (VO2MaxTestType.PredictionNonExercise.toString().equals(value)) {
                    return context.getString(R.string.wp_metadata_vo2max_prediction_non_exercise);
                } else if (VO2MaxTestType.MaxExercise.toString().equals(value)) {
                    return context.getString(R.string.wp_metadata_vo2max_max_exercise);
                } else if (VO2MaxTestType.PredictionSubMaxExercise.toString().equals(value)) {
                    return context.getString(R.string.wp_metadata_vo2max_prediction_sub_max_exercise);
                }
                return null;
            default:
                return null;
        }
    }
}
