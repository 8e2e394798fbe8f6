/*
 * Builds the user agent string from a product name, a fixed app version and the device model and
 * OS release, all read once when the singleton is first created. Only the product name can change
 * later, and app review mode can override it each time the string is read.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

/**
 * This class is used to get user agent and product name header values required by web services
 *
 */
public class UserAgentProvider {

    private static UserAgentProvider instance = null;

    private final String appVersion;
    private final String deviceModel;
    private final String osVersion;
    private String productName;

    private UserAgentProvider(String appVersion, String deviceModel, String osVersion) {
        this.appVersion = appVersion;
        // Runs after getInstance has turned whitespace into underscores, so a model such as A (B)
        // ends up as A__B_.
        this.deviceModel = deviceModel.replace('(', '_').replace(')', '_');
        this.osVersion = osVersion;
        this.productName = "Epic";
    }

    public static UserAgentProvider getInstance() {
        if(instance == null) {
            String buf_modelName = Build.MODEL;
            // A null model or release becomes an empty string.
            String modelName = buf_modelName != null ? buf_modelName.replaceAll("\\s", "_") : "";
            String buf_osVersion = Build.VERSION.RELEASE;
            String osVersion = buf_osVersion != null ? buf_osVersion.replaceAll("\\s","_") : "";
            instance = new UserAgentProvider("11.8.4", modelName, osVersion);
        }
        return instance;
    }

    private String getProductName() {
        IApplicationComponentAPI iApplicationComponentAPI =
                (IApplicationComponentAPI) (ComponentAPIProvider.getSharedInstance().getComponentAPI(
                        ComponentAPIKey.Application,
                        IApplicationComponentAPI.class
                ));
        if(iApplicationComponentAPI != null){
            // App review mode overrides the product name, including a name set through
            // setProductName.
            if(iApplicationComponentAPI.isAppReviewModeEnabled()){
                return "EpicMyChart-Android";
            }
        }
        return productName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserAgent() {
        // Example: product P, version V, model A_1 and OS 14 give P/V model/A_1 OS/14.
        return getProductName() + "/" + appVersion
        + " model/" + deviceModel
        + " OS/" + osVersion;
    }

    @SuppressWarnings("unused")
    public void setProductName(String productName) {
        // Takes effect on the next getUserAgent call unless app review mode is on.
        this.productName = productName;
    }
}
