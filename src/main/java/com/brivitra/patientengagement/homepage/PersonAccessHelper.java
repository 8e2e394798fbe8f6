package com.brivitra.patientengagement.homepage;

import android.content.Context;

import androidx.annotation.ColorInt;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * Answers which of the people a user can access the home page opens with, and how a person is
 * coloured in the header.
 */
public final class PersonAccessHelper {

    private PersonAccessHelper() {
    }

    /**
     * @return the user's own record when it is among the people the user can access, else null (a
     * user with access to other people's records only has to choose one)
     */
    public static IPEPerson getDefaultPerson(UserContext userContext) {
        if (userContext == null) {
            return null;
        }
        IPEUser user = userContext.getUser();
        List<IPEPatient> patients = userContext.getPatients();
        if (user == null || user.getPatient() == null || patients == null) {
            return null;
        }
        for (IPEPatient patient : patients) {
            if (StringUtils.areEqual(patient.getIdentifier(), user.getPatient().getIdentifier())) {
                return patient;
            }
        }
        return null;
    }

    /**
     * @return the colour the given person is shown in
     */
    @ColorInt
    public static int getPersonToneColor(Context context, IPEPerson person) {
        return person.getColor(context);
    }
}
