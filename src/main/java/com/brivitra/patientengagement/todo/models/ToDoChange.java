package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents one server-sent to-do change: its ID, a DAT string, a timestamp, reason strings, a
 * viewed flag and a list of actions. After Gson fills the object, populateActions converts the
 * deserialized action wrappers into the actions list. For parceling, the actions are split into
 * ChangeDetailAction and ChangeNoteAction lists, and the Parcel constructor reads those two lists
 * back in that same order.
 */
public class ToDoChange implements Parcelable {
    @SerializedName("ChangeActions")
    private List<ToDoChangeActionDummy> _dummyActions;
    @SerializedName("ChangeDAT")
    private String _changeDAT;
    @SerializedName("ChangeID")
    private String _changeId;
    @SerializedName("ChangeInstant")
    private Date _changeInstant;
    @SerializedName("ChangeReason")
    private List<String> _changeReason;
    @SerializedName("ViewedByUser")
    private boolean _viewedByUser;

    /**
     * Stays null after Gson deserialization until populateActions runs; the Parcel constructor
     * fills it directly.
     */
    private List actions;

    public static final Parcelable.Creator<ToDoChange> CREATOR = new Parcelable.Creator<ToDoChange>() {
        public ToDoChange createFromParcel(Parcel in) {
            return new ToDoChange(in);
        }

        public ToDoChange[] newArray(int size) {
            return new ToDoChange[size];
        }
    };

    public ToDoChange() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. Actions come back with all detail
     * actions before all note actions, whatever their original order.
     */
    public ToDoChange(Parcel parcel) {
        _changeId = parcel.readString();
        _changeDAT = parcel.readString();
        boolean[] bool = new boolean[1];
        parcel.readBooleanArray(bool);
        _viewedByUser = bool[0];
        // The instant travels as epoch milliseconds, so writeToParcel needs a non-null
        // _changeInstant.
        _changeInstant = new Date(parcel.readLong());
        _changeReason = new ArrayList<>();
        parcel.readStringList(_changeReason);

        List<ChangeDetailAction> detailActions = new ArrayList<>();
        List<ChangeNoteAction> noteActions = new ArrayList<>();
        parcel.readTypedList(detailActions, ChangeDetailAction.CREATOR);
        parcel.readTypedList(noteActions, ChangeNoteAction.CREATOR);
        actions = new ArrayList<>();
        actions.addAll(detailActions);
        actions.addAll(noteActions);
    }

    public List getActions() {
        return actions;
    }

    public List getActionsOfType(Class type) {
        List filtered = new ArrayList();
        for (int i = 0; i < actions.size(); i++) {
            // isInstance also keeps subclass instances, and the original order is preserved.
            if (type.isInstance(actions.get(i)))
                filtered.add(actions.get(i));
        }
        return filtered;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setViewedByUser(boolean viewed) {
        _viewedByUser = viewed;
    }

    public String getChangeDAT() {
        return _changeDAT;
    }

    public String getChangeId() {
        return _changeId;
    }

    public Date getChangeInstant() {
        return _changeInstant;
    }

    public String getReasonText() {
        StringBuilder result = new StringBuilder();
        // Reasons are joined with newlines, so ["a", "b"] gives "a\nb" and an empty list gives an
        // empty string; a null list throws NullPointerException.
        for (String reason : _changeReason) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(reason);
        }
        return result.toString();
    }

    public boolean isViewedByUser() {
        return _viewedByUser;
    }

    public void populateActions() {
        // Replaces any existing actions list, and _dummyActions must be non-null.
        this.actions = new ArrayList();
        for (int i = 0; i < _dummyActions.size(); i++) {
            actions.add(_dummyActions.get(i).getAction());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_changeId);
        dest.writeString(_changeDAT);
        boolean[] bools = new boolean[1];
        bools[0] = _viewedByUser;
        dest.writeBooleanArray(bools);
        dest.writeLong(_changeInstant.getTime());
        dest.writeStringList(_changeReason);

        // Only ChangeDetailAction and ChangeNoteAction instances are written, so actions of any
        // other type are not carried through the parcel.
        List<ChangeDetailAction> detailActions = getActionsOfType(ChangeDetailAction.class);
        List<ChangeNoteAction> noteActions = getActionsOfType(ChangeNoteAction.class);
        dest.writeTypedList(detailActions);
        dest.writeTypedList(noteActions);
    }
}
