package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An E-Visit: the questionnaire a patient submits for review instead of a visit, and the state of the care team's
 * response to it.
 */
public class EVisit implements Parcelable {

    /**
     * Where an E-Visit stands, as the patient sees it.
     */
    public enum EVisitStatus {
        NOT_YET_SUBMITTED, SUBMITTED, UNDER_REVIEW, NEW_MESSAGE, READ_MESSAGE, DELETED_RESPONSE
    }

    private final String reasonForVisit;
    private final boolean hasUnreadResponse;
    private final boolean hasResponse;
    private final boolean isResponseDeleted;
    private final String responsibleProviderName;

    public EVisit(String reasonForVisit, boolean hasUnreadResponse, boolean hasResponse, boolean isResponseDeleted,
                  String responsibleProviderName) {
        this.reasonForVisit = reasonForVisit;
        this.hasUnreadResponse = hasUnreadResponse;
        this.hasResponse = hasResponse;
        this.isResponseDeleted = isResponseDeleted;
        this.responsibleProviderName = responsibleProviderName;
    }

    protected EVisit(Parcel in) {
        reasonForVisit = in.readString();
        hasUnreadResponse = in.readByte() != 0;
        hasResponse = in.readByte() != 0;
        isResponseDeleted = in.readByte() != 0;
        responsibleProviderName = in.readString();
    }

    public String getReasonForVisit() {
        return reasonForVisit;
    }

    public boolean hasUnreadResponse() {
        return hasUnreadResponse;
    }

    /**
     * Whether the care team has responded, read or not.
     */
    public boolean hasAnyResponse() {
        return hasResponse || hasUnreadResponse;
    }

    /**
     * Whether a provider has taken the E-Visit for review.
     */
    public boolean hasResponsibleProvider() {
        return responsibleProviderName != null && !responsibleProviderName.isEmpty();
    }

    /**
     * @param isECheckInCompleted whether the questionnaire was submitted through the appointment's eCheck-In
     */
    public EVisitStatus getEVisitStatus(boolean isECheckInCompleted) {
        if (hasUnreadResponse) {
            return EVisitStatus.NEW_MESSAGE;
        }
        if (isResponseDeleted) {
            return EVisitStatus.DELETED_RESPONSE;
        }
        if (hasResponse) {
            return EVisitStatus.READ_MESSAGE;
        }
        if (!isECheckInCompleted) {
            return EVisitStatus.NOT_YET_SUBMITTED;
        }
        return hasResponsibleProvider() ? EVisitStatus.UNDER_REVIEW : EVisitStatus.SUBMITTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reasonForVisit);
        dest.writeByte((byte) (hasUnreadResponse ? 1 : 0));
        dest.writeByte((byte) (hasResponse ? 1 : 0));
        dest.writeByte((byte) (isResponseDeleted ? 1 : 0));
        dest.writeString(responsibleProviderName);
    }

    public static final Creator<EVisit> CREATOR = new Creator<EVisit>() {
        @Override
        public EVisit createFromParcel(Parcel in) {
            return new EVisit(in);
        }

        @Override
        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };
}
