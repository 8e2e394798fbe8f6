package com.brivitra.patientengagement.homepage.menu.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.List;

/**
 * The home page menu web services (GeneratedMenuWebServiceAPI).
 */
public interface IMenuWebServiceAPI {
    /**
     * homepage/getmenus: the menus, menu titles and shortcuts of the user and each person the user
     * can access.
     */
    IWebService<GetMenusResponse> getMenus(UserContext in_loadContext, int in_shortcutButtons, List<String> in_supportedApps, boolean in_isDynamicPatientAccessListActive);
}
