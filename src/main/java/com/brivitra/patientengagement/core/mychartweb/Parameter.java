/*
 * Holds one name/value string pair that can be passed through an Android Parcel or mapped by Gson
 * from the JSON keys "Name" and "Value". CREATOR rebuilds instances through the Parcel
 * constructor, which must read the strings in the order writeToParcel writes them.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable name/value pair.
 */
public class Parameter implements Parcelable {

    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    @com.google.gson.annotations.SerializedName("Name")
    protected String _name;

    @com.google.gson.annotations.SerializedName("Value")
    protected String _value;

    public Parameter(final String name, final String value)
    {
        _name = name;
        _value = value;
    }

    /**
     * Reads name first and then value, matching writeToParcel; swapping either order would
     * exchange the two fields.
     */
    public Parameter(Parcel in) {
        _name = in.readString();
        _value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(_name);
        dest.writeString(_value);
    }

    public String getValue()
    {
        return _value;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public String toString() {
        // For example, name "id" and value "7" give "id=7"; a null field prints as "null".
        return getName() + "=" + getValue();
    }
}
