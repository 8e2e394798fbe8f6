/*
 * Builds BrandedTheme objects for a website, either synchronously through loadTheme or on a
 * background AsyncTask through loadThemeAsync, and serializes and restores them as a "|||"-joined
 * string. In server mode, loadTheme POSTs for the branding paths JSON, fetches the stylesheet
 * those paths name with the same client, and records url, branding id, response and stylesheet as
 * the source string that parseThemeString splits back into four parts. In local mode it builds
 * paths from the branding id and falls back to en-US when the stylesheet comes back empty. The
 * async path hands only configured themes to the listener and reports the rest as failures.
 */
package epic.mychart.android.library.general.theme;

import android.os.AsyncTask;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.WebServiceClient;

import java.net.MalformedURLException;
import java.net.URL;

public class BrandedThemeLoader {


    /**
     * Callbacks come from onPostExecute, so they run on the main thread; through loadThemeAsync,
     * onThemeLoaded only ever receives a configured theme.
     */
    public interface ThemeLoadListener {
        public void onThemeLoaded(BrandedTheme theme);
        public void onThemeFailed();
    }

    /**
     * Parse a theme description stored as a string,
     * @param description A string that describes a branding theme, used to serialize/deserialize.
     * @return An object implementing IPETheme.
     */
    public static IPETheme parseThemeString(String description) {
        IPETheme theme = null;
        if(description == null) {
            return theme;
        }

        if(!StringUtils.isNullOrEmpty(description)) {
            // Splits on the literal "|||"; only exactly four parts (url, branding id, paths JSON,
            // style contents) are accepted, and any other count gives null.
            String[] properties = description.split("\\|\\|\\|");
            if(properties.length == 4) {
                BrandingPaths paths = (BrandingPaths)GsonUtil.getGson().fromJson(properties[2], BrandingPaths.class);
                paths.setWebsiteUrl(properties[0]);
                // The paths are completed with the website url before the theme is built, as in
                // loadTheme's server branch, and the description is kept as sourceString so the
                // restored theme can be serialized again.
                paths.updatePaths();
                theme = new BrandedTheme(properties[0], properties[1], paths, properties[3], description);
            }
        }
        return theme;
    }

    public static BrandedTheme loadTheme(String websiteUrl, boolean fetchFromServer, String brandingId) {
        WebServiceClient webServiceClient = new WebServiceClient("POST");
        String fileContents = null;
        BrandingPaths paths = null;
        BrandedTheme theme = null;
        if (fetchFromServer) {
            // Empty POST body; the same client is reused below for the stylesheet fetch.
            webServiceClient.postWithHeaders(BrandingPaths.getBrandingPathsUrl(websiteUrl, brandingId), "", null);
            MyChartError error = webServiceClient.getResult();
            String responseStr = error.getResponseString();
            
            // A failed or empty response gives a theme with null paths and contents, which the
            // constructor leaves unconfigured.
            if (!error.isSuccess() || StringUtils.isNullOrEmpty(responseStr)) {
                // Request failed
                theme = new BrandedTheme(websiteUrl, brandingId, null, null);
            } else {
                Gson gson = GsonUtil.getGson();
                try {
                    paths = gson.fromJson(responseStr, BrandingPaths.class);
                    paths.setWebsiteUrl(websiteUrl);
                    paths.updatePaths();
                    fileContents = fetchUrlContent(websiteUrl, paths.getStyleSheetPath(), webServiceClient);
                    // Joins url, branding id, raw paths JSON and stylesheet with "|||", the format
                    // parseThemeString splits; when the stylesheet fetch returns null, the
                    // constructor returns early and this string is not stored.
                    theme = new BrandedTheme(websiteUrl, brandingId, paths, fileContents, websiteUrl + "|||" + brandingId + "|||" + responseStr + "|||" + fileContents);
                } catch (JsonSyntaxException ex) {
                    theme = new BrandedTheme(websiteUrl, brandingId, null, null);
                } catch (JsonIOException ex) {
                    theme = new BrandedTheme(websiteUrl, brandingId, null, null);
                }
            }
        } else {
            paths = new BrandingPaths(brandingId, websiteUrl);
            fileContents = fetchUrlContent(websiteUrl, paths.getStyleSheetPath(), webServiceClient);
            if (StringUtils.isNullOrEmpty(fileContents)) {
                // One retry with en-US; brandingId is reassigned so the theme records the id
                // actually used, and if the retry is also empty the theme is unconfigured.
                if (!StringUtils.areEqual("en-US",brandingId)) { // Try default
                    brandingId = "en-US";
                    paths = new BrandingPaths("en-US", websiteUrl);
                    fileContents = fetchUrlContent(websiteUrl, paths.getStyleSheetPath(), webServiceClient);
                }
            }

            // No source string is passed here, so themes loaded this way give null from
            // getSourceString.
            theme = new BrandedTheme(websiteUrl, brandingId, paths, fileContents);
        }

        return theme;
    }

    private static String fetchUrlContent(String websiteUrl, String path, WebServiceClient wsc) {
        MyChartError error = wsc.getResult();
        // Cleared so the previous request's response is not read as this one's. A malformed URL
        // sends nothing and the cleared result is read.
        error.clear();
        String responseStr;
        URL url = null;
        try {
            url = new URL(websiteUrl + path );
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(url != null) {
            wsc.sendRequest(url, true);
        }
        // Null is returned for a failure or an empty body, so callers only need a null-or-empty
        // check.
        error = wsc.getResult();
        responseStr = error.getResponseString();
        if (!error.isSuccess() || StringUtils.isNullOrEmpty(responseStr)) {
            responseStr = null;
        }
        return responseStr;
    }

    public static String getSourceString(IPETheme theme) {
        if(theme == null) {
            return null;
        }
        // Only BrandedTheme carries a source string; any other theme gives null.
        if(theme instanceof BrandedTheme) {
            return ((BrandedTheme)theme).sourceString;
        } else {
            return null;
        }
    }

    /**
     * Loads the theme for a phonebook entry and applies it to the entry if it is a WebServer.
     */
    public static void loadThemeForEntry(final IPEPhonebookEntry webServer, boolean useDevSettings, String brandingId,
                                         final IAuthenticationComponentHostingApplication.IThemeListener listener) {
        // The entry's branding url serves as the website url, and the load runs on the web service
        // executor.
        loadThemeAsync(webServer.getWebsiteBrandingUrl(), useDevSettings, brandingId, true, new ThemeLoadListener() {
            @Override
            public void onThemeLoaded(BrandedTheme theme) {
                if (theme == null) {
                    listener.onThemeFailed();
                    return;
                }
                // Entries that are not a WebServer still get the success callback, only without
                // the theme being applied to them.
                if(webServer instanceof WebServer) {
                    ((WebServer)webServer).applyTheme(theme, false);
                }
                listener.onThemeLoaded(theme);
            }

            @Override
            public void onThemeFailed() {
                listener.onThemeFailed();
            }
        });
    }


    public static void loadThemeAsync(final String websiteUrl, final boolean useDevSettings, final String brandingId,
                                      boolean executeOnWebServiceExecuter, final ThemeLoadListener listener) {
        AsyncTask<String, Void, BrandedTheme> themeLoader = new AsyncTask<String, Void, BrandedTheme>() {

            @Override
            protected BrandedTheme doInBackground(String... params) {
                // useDevSettings is passed as fetchFromServer, so it selects the server
                // branding-paths request; unconfigured themes are mapped to null here so the
                // listener sees them as failures.
                BrandedTheme theme = loadTheme(websiteUrl, useDevSettings, brandingId);
                if (theme == null || !theme.isConfigured()) {
                    return null;
                }
                return theme;
            }

            @Override
            protected void onPostExecute(BrandedTheme theme) {
                super.onPostExecute(theme);
                deliverResult(theme);
            }

            private void deliverResult(BrandedTheme result) {
                if (result == null) {
                    listener.onThemeFailed();
                } else {
                    listener.onThemeLoaded(result);
                }
            }
        };

        // Runs either on the shared web service executor or on AsyncTask's default executor.
        if (executeOnWebServiceExecuter) {
            themeLoader.executeOnExecutor(WebService.getExecutor());
        } else {
            themeLoader.execute();
        }
    }
}
