/*
 * Wraps one Medication as an entry in a refill list. When built from a Context it caches the
 * medication's description and refill-count text, and it tracks whether the user selected it.
 * Name, ID and pharmacy are read through the wrapped medication, so that medication must be
 * non-null for those calls.
 */
package epic.mychart.medications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class MedicationForRefill implements Parcelable {
    private String detailedText;
    private String refillText;
    private boolean selected;
    private Medication m;

    public MedicationForRefill(Medication m, Context context){
        this.m = m;

        // The texts are computed once here, so later changes to the medication are not reflected
        // until the setters are called again.
        setDetailedText(MedicationDisplayManager.getMedicationDescription(m, context));
        setRefillText(MedicationDisplayManager.getMedicationRefillText(m, context));
    }

    public MedicationForRefill(Parcel in){
        detailedText = in.readString();
        refillText = in.readString();
        // Only the two texts and the medication are restored. Selected is not parcelled, so an
        // unparcelled entry starts unselected.
        m = in.readParcelable(getClass().getClassLoader());
    }

    public String getDetailedText() {
        return detailedText;
    }

    public void setDetailedText(String detailedText) {
        this.detailedText = detailedText;
    }

    public String getRefillText() {
        return refillText;
    }

    public void setRefillText(String refillText) {
        this.refillText = refillText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Medication getMedication() {
        return m;
    }

    public void setMedication(Medication medication) {
        this.m = medication;
    }

    public String getName() {
        return MedicationDisplayManager.getDisplayName(m);
    }

    public String getID() {
        return m.getID();
    }

    public Pharmacy getFillPharmacy() {
        return m.getPharmacy();
    }

    /**
     * Gets as parcelable
     */
    public static final Parcelable.Creator<MedicationForRefill> CREATOR = new Parcelable.Creator<MedicationForRefill>() {
        public MedicationForRefill createFromParcel(Parcel in) {
            return new MedicationForRefill(in);
        }

        public MedicationForRefill[] newArray(int size) {
            return new MedicationForRefill[size];
        }
    };

    public int describeContents() {return 0;}

    /**
     * Writes in the same order the Parcel constructor reads: detailed text, refill text,
     * medication.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(detailedText);
        dest.writeString(refillText);
        dest.writeParcelable(m, flags);
    }
}
