package com.brivitra.patientengagement.homepage;

import android.content.Context;

import androidx.annotation.ColorInt;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.List;

/**
 * Answers which of the people a user can access the home page opens with, and how a person is
 * coloured in the header.
 */
public final class PersonAccessHelper {

    private PersonAccessHelper() {
    }

    /**
     * @return the person the user chose as default in the account settings (the default-person picker stores it
     * through IMyChartRefComponentAPI, which answers it by the user's identifier), when the user can access that
     * person, else null (a user with access to other people's records then chooses whose record to see)
     */
    public static IPEPerson getDefaultPerson(UserContext userContext) {
        if (userContext == null) {
            return null;
        }
        IPEUser user = userContext.getUser();
        List<IPEPerson> people = userContext.getPersonList();
        IMyChartRefComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (user == null || people == null || api == null) {
            return null;
        }
        String defaultPersonId = api.getDefaultPersonId(user.getIdentifier(), false);
        for (IPEPerson person : people) {
            if (person.getIdentifier() != null && person.getIdentifier().equalsIgnoreCase(defaultPersonId)) {
                return person;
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
