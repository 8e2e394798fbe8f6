/*
 * Builds an optional custom server entry from saved user settings and records organization IDs in
 * a caret-delimited application preference. createCustomServerItem returns null unless a non-empty
 * custom address not ending in ".xml" is stored; addWebServerToPreferred appends an ID only when
 * it is not already listed.
 */
package epic.mychart.prelogin;

import android.app.Activity;
import android.graphics.BitmapFactory;

import epic.mychart.android.R;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPString;

import java.util.Locale;

public abstract class PreLoginUtil
{
    /**
     * Creates a custom server item by retrieving a server name from the
     * preferences
     */
    public static WebServer createCustomServerItem(Activity activity)
    {
        WebServer ws = null;

        final String customServerURL = Storage.getUserSettingString("Preference_CustomServer");
        if (customServerURL.length() != 0 && !customServerURL.toLowerCase(Locale.US).endsWith(".xml"))
        {
            String url;
            if (Storage.getUserSettingBoolean("Preference_Https", false))
            {
                url = "https://" + customServerURL;
            }
            else
            {
                url = "http://" + customServerURL;
            }

            String name = activity.getString(R.string.webserver_custom_name);
            ws = new WebServer(name, url, true);
            ws.setMyChartBrandName(url);
            // The ID embeds the full URL, so http and https forms of one host are separate
            // entries.
            ws.setOrgID("custom:" + url);
            ws.setImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.custom_server));
            ws.setImageHandle("");
            ws.setLoginIDLabel(activity.getString(R.string.login_username));
            ws.setLoginPWLabel(activity.getString(R.string.login_password));
        }

        return ws;
    }

    /**
     * Add the webserver to the list
     * @param server
     */
    public static void addWebServerToPreferred(WebServer server)
    {
        if (server != null)
        {
            addWebServerToPreferred(server.getOrgID());
        }
    }

    /**
     * Add the preference to the preference string
     * @param orgID the ID of the webserver to add
     */
    public static void addWebServerToPreferred(String orgID)
    {
        if (!WPString.isNullOrEmpty(orgID))
        {
            String selectedServers = Storage.getApplicationString("Preference_Webservers", "");
            // Prefixing "^" lets the first entry match as a whole ID: for "a^b^", looking up "a"
            // finds "^a^" in "^a^b^", while "ab" would not match "a".
            if (!("^" + selectedServers).contains("^" + orgID + "^"))
            {
                selectedServers = selectedServers + orgID + "^";
            }

            // The string is written back even when no ID was added.
            Storage.setApplicationString("Preference_Webservers", selectedServers);
        }
    }
}
