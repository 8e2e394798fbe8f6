package com.brivitra.patientengagement.homepage.menu.webservice

import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class GetMenusResponse {

    /**
     * Mapping a list to a map using GSON's list to map adapter.
     * Using SerializedName attributes to allow GSON to automatically deserialize incoming JSON.
     */

    /**
     * Key -> Title
     */
    @field:[JsonAdapter(GsonUtil.ListToMapAdapter::class) SerializedName("MenuTitlesDisplayText")]
    var keyedMenuTitles : Map<String, String>? = null
        /**
         * The private setters leave Gson as the only writer, since it sets the annotated backing
         * fields directly. Each map stays null, not empty, when its JSON key is missing, so
         * callers must check for null.
         */
        private set

    /**
     * Key -> Array of Menu groups containing menu items each
     */
    @field:[JsonAdapter(GsonUtil.ListToMapAdapter::class) SerializedName("Menus")]
    var keyedMenus : Map<String, Array<MenuGroup>>? = null
        private set

    /**
     * Key -> Array of Menu items
     */
    @field:[JsonAdapter(GsonUtil.ListToMapAdapter::class) SerializedName("Shortcuts")]
    var keyedQuickLinkMenus : Map<String, Array<MenuItem>>? = null
        private set
}
