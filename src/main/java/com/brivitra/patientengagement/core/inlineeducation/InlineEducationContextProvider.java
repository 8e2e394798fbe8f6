package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton class that provides a way to manage what the list of enabled InlineEducation types is.
 */

public class InlineEducationContextProvider {
    /**
     * An enum used to describe various InlineEducation types passed to the content service.
     */
    public enum InlineEducationType {
        /**
         * INI codes repeat, and ORP_PROCEDURES and EAP_PROCEDURES share value 3, so getEnum(3)
         * returns ORP_PROCEDURES, the first declared.
         */
        DIAGNOSES("LPL", 1),
        MEDICATIONS("ORD", 2),
        ORP_PROCEDURES("ORP", 3),
        EAP_PROCEDURES("EAP", 3),
        LAB_RESULTS("ORD", 4),
        ALLERGIES("LPL", 5),
        IMMUNIZATIONS("LIM", 6),
        KEYWORD_DIAGNOSES("LPL", 7),
        KEYWORD_LAB_RESULTS("ORD", 8)
        ;

        private final String _ini;
        private int _value;

        InlineEducationType(String ini, int value) {
            _ini = ini;
            _value = value;
        }

        /**
         * Finds an {@link InlineEducationType} by the value of its {@link #getValue()}. Returns null if nothing is found.
         *
         * @param value The value to look for in this enum.
         * @return null if the given value wasn't found for any of the enum cases.
         */
        public static InlineEducationType getEnum(int value) {
            // This is a linear scan in declaration order. The first match wins for duplicate
            // values, and an unknown value returns null.
            for (InlineEducationType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return null;
        }

        public String getINI() {
            return _ini;
        }

        public String getStringValue(){
            return String.valueOf(_value);
        }

        public int getValue() {
            return _value;
        }
    }

    private static InlineEducationContextProvider instance;

    /**
     * Gets an instance of {@link InlineEducationContextProvider}.
     */
    public static InlineEducationContextProvider getInstance() {
        if (instance == null) {
            instance = new InlineEducationContextProvider();
        }

        return instance;
    }

    /**
     * Determines whether a given IPEPatient has the required security points to display the given InlineEducation type for the content service. Always returns true for
     * {@link InlineEducationType#MEDICATIONS}, {@link InlineEducationType#ORP_PROCEDURES}, and {@link InlineEducationType#EAP_PROCEDURES}.
     *
     * @param e       The InlineEducation type to check security points for.
     * @param patient The patient to check security points for.
     * @return whether the given InlineEducation type is allowed for the given IPEPatient.
     */
    public static boolean isEducationTypeAllowed(InlineEducationType e, IPEPatient patient) {
        if (patient == null) {
            return false;
        } else {
            // Types not listed, including EAP_PROCEDURES, fall through to default and are allowed.
            // A null patient denies every type, and a null e throws NullPointerException from the
            // switch.
            switch (e) {
                case LAB_RESULTS:
                    return patient.hasSecurityPoint("LABCPTDETAILS");
                case KEYWORD_DIAGNOSES:
                    return patient.hasSecurityPoint("KEYWORDSEARCH");
                case KEYWORD_LAB_RESULTS:
                    return patient.hasSecurityPoint("KEYWORDSEARCH") && patient.hasSecurityPoint("LABCPTDETAILS");
                case IMMUNIZATIONS:
                    return patient.hasSecurityPoint("IMMUNIZATIONCONTENT");
                case ALLERGIES:
                    return patient.hasSecurityPoint("ALLERGYCONTENT");
                case DIAGNOSES:
                    return patient.hasSecurityPoint("ICDDETAILS");
                case MEDICATIONS:
                case ORP_PROCEDURES:
                default:
                    return true;
            }
        }
    }

    /**
     * Reset the current context provider
     */
    public static void reset() {
        // Clearing the instance makes the next getInstance build a fresh provider with no enabled
        // types.
        if (instance != null) {
            instance = null;
        }
    }

    private Map enabledTypes = new HashMap();

    private InlineEducationContextProvider() {
    }

    public boolean isEnabled(InlineEducationType key) {
        // Keys are compared as the exact strings given to loadEnabledTypes, so a loaded "03" never
        // matches getStringValue() "3". A loaded "3" enables both procedure types.
        return enabledTypes.size() > 0 && enabledTypes.containsKey(key.getStringValue());
    }

    public void loadEnabledTypes(List keys) {
        // This replaces rather than merges; a null list leaves every type disabled.
        enabledTypes.clear();

        if (keys != null) {
            for (Object key : keys) {
                // Each key must be a String holding an integer. Other objects throw
                // ClassCastException and non-numeric text throws NumberFormatException, leaving
                // the map only partly filled.
                InlineEducationType value = InlineEducationType.getEnum(Integer.valueOf((String) key));
                if (value != null) {
                    enabledTypes.put(key, value);
                }
            }
        }
    }

}
