/*
 * Holds a questionnaire task's series ID, type and page URL, which Gson fills using the
 * SerializedName names. The object survives a Parcel round trip because the constructor reads the
 * fields in writeToParcel's order: ID, type, URL. getInstanceKey builds a key from a title and an
 * instant that the caller supplies.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The questionnaire a questionnaire task asks for: its series, its kind and its page.
 */
public class QuestionnaireSeries implements Parcelable {
    public enum QuestionnaireType {
        SCHEDULED, PERSISTENT
    }

    @SerializedName("SeriesID")
    private String seriesId;
    @SerializedName("Type")
    private QuestionnaireType type;
    @SerializedName("Url")
    private String url;

    protected QuestionnaireSeries(Parcel in) {
        seriesId = in.readString();
        // The enum was written with writeSerializable, so it is cast back here. This read must
        // stay between the two strings.
        type = (QuestionnaireType) in.readSerializable();
        url = in.readString();
    }

    public String getSeriesId() {
        return seriesId;
    }

    public QuestionnaireType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The key of one instance of the series, e.g. "Daily check-in_2026-12-17T09:00".
     */
    public String getInstanceKey(String title, String instant) {
        // No field of the series is used. Java string concatenation turns a null title into
        // "null", which gives a key such as "null_2026-12-17T09:00".
        return title + '_' + instant;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seriesId);
        dest.writeSerializable(type);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionnaireSeries> CREATOR = new Creator<QuestionnaireSeries>() {
        @Override
        public QuestionnaireSeries createFromParcel(Parcel in) {
            return new QuestionnaireSeries(in);
        }

        @Override
        public QuestionnaireSeries[] newArray(int size) {
            return new QuestionnaireSeries[size];
        }
    };
}
