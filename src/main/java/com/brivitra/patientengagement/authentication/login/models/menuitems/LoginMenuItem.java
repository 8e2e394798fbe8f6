/*
 * Holds one menu entry's localized name, target URI, icon URL and button and text colors, either
 * filled by Gson through the SerializedName keys or copied from a parsed Feature for one language.
 * The icon is not stored as an image: getIcon builds an image source from the URL each time it is
 * called.
 */
package com.brivitra.patientengagement.authentication.login.models.menuitems;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.gson.annotations.SerializedName;

public class LoginMenuItem {

    @SerializedName("Name")
    private String _name;

    @SerializedName("Uri")
    private String _uri;

    @SerializedName("IconUrl")
    private String _iconUrl;

    @SerializedName("ButtonColor")
    private String _buttonColorHex;

    @SerializedName("TextColor")
    private String _textColorHex;

    /**
     * The name falls back to the empty string when the feature has no localized name; the other
     * four values are copied as they are and may be null.
     */
    public LoginMenuItem(Feature feature, String currentLanguage){
        _name = "";
        if (feature.getName() != null){
            _name = feature.getName().getString(currentLanguage);
        }
        _uri = feature.getUri();
        _iconUrl = feature.getIconUrl();
        _buttonColorHex = feature.getButtonColor();
        _textColorHex = feature.getTextColor();
    }

    /**
     * Leaves every field null until it is set or deserialized.
     */
    public LoginMenuItem(){

    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getUri() {
        return _uri;
    }

    public void setUri(String uri) {
        this._uri = uri;
    }

    public IImageDataSource getIcon(Context context){
        // Builds a new image source on each call from the stored URL, with the white color
        // resource as the final argument.
        return UiUtil.getImageDataSource(context,_iconUrl,null,null,R.color.wp_White);
    }

    public String getButtonColorHex() {
        return _buttonColorHex;
    }

    public String getTextColorHex() {
        return _textColorHex;
    }
}
