/*
 * An action a feed card can offer, with URI, display text, icon key, id, hidden flags and type,
 * read from JSON or built in client code. The type is kept as the raw wire integer and mapped back
 * to the enum on every getType call.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.google.gson.annotations.SerializedName;

public class Action {
    /**
     * Each constant carries the integer used in the UriType JSON field.
     */
    public enum ActionUriType {
        UNKNOWN(-1),
        REDIRECT(0),
        INVISIBLE_POST(1),
        SOFT_POST(2),
        HARD_POST(3),
        FDI(4),
        PATIENT_SWITCH(998),
        RELOAD(999);

        private final int _value;

        ActionUriType(int value) {
            _value = value;
        }

        static int getValue(ActionUriType type) {
            return type._value;
        }

        /**
         * Linear search over the constants: 3 gives HARD_POST, while an integer no constant
         * carries, such as 5, gives UNKNOWN, as -1 does.
         */
        public static ActionUriType getTypeForInt(int i) {
            ActionUriType retType = UNKNOWN;
            for (Action.ActionUriType type : Action.ActionUriType.values()) {
                if (type._value == i) {
                    retType = type;
                    break;
                }
            }

            return retType;
        }
    }

    @SerializedName("UriId")
    private String _id;

    @SerializedName("IsHidden")
    private boolean _isHidden;

    @SerializedName("UriType")
    private int _uriType;

    @SerializedName("Uri")
    private String _uri;

    @SerializedName("UriDisplayText")
    private String _displayText;

    @SerializedName("UriIconKey")
    private String _uriIconKey;

    private boolean _isClientStackingHidden;


    /**
     * Leaves the id and icon key null and IsHidden false. A null uriType throws
     * NullPointerException in getValue.
     */
    public Action(String uri, String displayText, ActionUriType uriType) {
        _uri = uri;
        _displayText = displayText;
        _uriType = ActionUriType.getValue(uriType);
    }

    public Action(String uri, String displayText, ActionUriType uriType, String iconKey) {
        this(uri, displayText, uriType);
        _uriIconKey = iconKey;
        // Unlike the three-argument constructor, this one sets the id to an empty string rather
        // than leaving it null.
        _id = "";
    }

    public String getDisplayText() {
        return _displayText;
    }

    public String getIconKey() {
        return _uriIconKey;
    }

    public String getId() {
        return _id;
    }

    public boolean getIsClientStackingHidden() {
        return _isClientStackingHidden;
    }

    public boolean getIsHidden() {
        return _isHidden;
    }

    public ActionUriType getType() {
        return ActionUriType.getTypeForInt(_uriType);
    }

    public String getUri() {
        return _uri;
    }

    public void setDisplayText(String text) {
        _displayText = text;
    }

    public void setIsClientStackingHidden(boolean isHidden) {
        _isClientStackingHidden = isHidden;
    }
}
