package com.brivitra.patientengagement.authentication.login.models.menuitems;

import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;

/**
 * A login method button of the login card (SSO and other custom logins). Its uri is a prelogin deep link.
 */
public class LoginMethod extends LoginMenuItem {

    public LoginMethod(Feature feature, String currentLanguage) {
        super(feature, currentLanguage);
    }

    public LoginMethod() {
    }
}
