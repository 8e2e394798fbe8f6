package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments of a web view that loads a URL directly, without a MyChart login token.
 */
public class DirectUrlArgs implements Parcelable {

    private final String url;
    private final List<String> trustedHosts;
    private final String host;
    private final UserContext userContext;

    /**
     * @param url          the URL to load
     * @param trustedHosts the hosts the web view may navigate to
     * @param host         the MyChart host of the page, or null
     * @param userContext  the user the page is shown for, or null
     */
    public DirectUrlArgs(String url, List<String> trustedHosts, String host, UserContext userContext) {
        this.url = url;
        this.trustedHosts = trustedHosts != null ? trustedHosts : new ArrayList<String>();
        this.host = host;
        this.userContext = userContext;
    }

    private DirectUrlArgs(Parcel in) {
        url = in.readString();
        trustedHosts = in.createStringArrayList();
        host = in.readString();
        userContext = in.readParcelable(UserContext.class.getClassLoader());
    }

    public String getUrl() {
        return url;
    }

    public List<String> getTrustedHosts() {
        return trustedHosts;
    }

    public String getHost() {
        return host;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeStringList(trustedHosts);
        dest.writeString(host);
        dest.writeParcelable(userContext, flags);
    }

    public static final Creator<DirectUrlArgs> CREATOR = new Creator<DirectUrlArgs>() {
        @Override
        public DirectUrlArgs createFromParcel(Parcel in) {
            return new DirectUrlArgs(in);
        }

        @Override
        public DirectUrlArgs[] newArray(int size) {
            return new DirectUrlArgs[size];
        }
    };
}
