package com.brivitra.patientengagement.authentication.login.models.menuitems;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;
import com.brivitra.patientengagement.core.images.IImageDataSource;

/**
 * A help feature of the login card (FAQ, mail, phone, text message, web pages). Its uri is a prelogin
 * deep link; a "nativeapp" link names the app uri (mailto:, tel:, sms:) in its appuri parameter.
 */
public class LoginFeature extends LoginMenuItem {

    public enum AppUriType { FAQ, Mail, Phone, SMS, Other }

    private transient IImageDataSource _icon;

    public LoginFeature(Feature feature, String currentLanguage) {
        super(feature, currentLanguage);
    }

    public LoginFeature() {
    }

    /**
     * The icon set on this feature, or null when only its icon URL (see getIcon(context)) gives one.
     */
    public IImageDataSource getIcon() {
        return _icon;
    }

    public void setIcon(IImageDataSource icon) {
        _icon = icon;
    }

    private Uri getAppUri() {
        if (getUri() == null) return null;
        Uri link = Uri.parse(getUri());
        if (link.isOpaque() || !"nativeapp".equalsIgnoreCase(link.getHost())) return null;
        for (String name : link.getQueryParameterNames()) {
            if (name.equalsIgnoreCase("androidappuri") || name.equalsIgnoreCase("appuri")) {
                String value = link.getQueryParameter(name);
                return value == null ? null : Uri.parse(value);
            }
        }
        return null;
    }

    public AppUriType getAppUriType() {
        if (getUri() != null) {
            Uri link = Uri.parse(getUri());
            String host = link.isOpaque() ? null : link.getHost();
            if ("longstring".equalsIgnoreCase(host) || "longstringhtml".equalsIgnoreCase(host)) {
                return AppUriType.FAQ;
            }
        }
        Uri appUri = getAppUri();
        String scheme = appUri == null || appUri.getScheme() == null ? "" : appUri.getScheme().toLowerCase();
        switch (scheme) {
            case "mailto": return AppUriType.Mail;
            case "tel": return AppUriType.Phone;
            case "sms":
            case "smsto": return AppUriType.SMS;
            default: return AppUriType.Other;
        }
    }

    /**
     * The address or number the app uri points at, e.g. the phone number of a tel: uri.
     */
    public String getNativeAppUriTarget() {
        Uri appUri = getAppUri();
        if (appUri == null || appUri.getSchemeSpecificPart() == null) return "";
        String target = appUri.getSchemeSpecificPart();
        int query = target.indexOf('?');
        return query < 0 ? target : target.substring(0, query);
    }
}
