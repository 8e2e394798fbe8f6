package epic.mychart.android.library.preferences

/**
 * A configured server
 *
 * @param name The server name
 * @param url The server URL
 */
class ServerConfig(val name: String, val url: String) {
    /**
     * first() throws NoSuchElementException when orgEnvironments is empty.
     */
    companion object {
        /**
         * Returns the URL of the first configured server
         */
        val defaultServerUrl: String
            get() = MyChartPreferences.getServerConfigs().first().url
    }
}
