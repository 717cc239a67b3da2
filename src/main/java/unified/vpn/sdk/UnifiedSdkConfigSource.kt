/*
 * Stores the transport list, the middle patcher class names and the last start as Gson JSON
 * strings in SharedPreferences, each under its own fixed key. Each read parses the stored text
 * again, so the next read sees a later update. A missing key gives null transports, an empty
 * patcher list, or a blank last start and client. Writes use apply(), which changes the in-memory
 * prefs at once and saves to disk in the background.
 */
package unified.vpn.sdk

import com.google.gson.Gson

/**
 * The SDK's stored config, as JSON in prefs: the transports, the middle patchers and the last start.
 */
class UnifiedSdkConfigSource(private val prefs: KeyValueStorage, private val gson: Gson) {

    /**
     * Null, not empty, when no transports were ever stored; CredsSourcePicker then finds no
     * config.
     */
    suspend fun loadTransports(): List<TransportConfig>? =
        read(KEY_TRANSPORTS, Array<TransportConfig>::class.java)?.toList()

    /** Class names of the MiddleConfigPatchers, empty when none. */
    fun loadMiddleConfigPatchers(): List<String> =
        read(KEY_MIDDLE_PATCHERS, Array<String>::class.java)?.toList() ?: emptyList()

    fun loadLastStart(): SessionConfig = read(KEY_LAST_START, SessionConfig::class.java)
        ?: SessionConfig("", "", false, VpnParams.newBuilder().build())

    fun loadLastStartClient(): ClientInfo = read(KEY_LAST_START_CLIENT, ClientInfo::class.java) ?: ClientInfo("")

    fun update(transports: List<TransportConfig>, middlePatchers: List<String>) {
        prefs.edit()
            .putString(KEY_TRANSPORTS, gson.toJson(transports))
            .putString(KEY_MIDDLE_PATCHERS, gson.toJson(middlePatchers))
            .apply()
    }

    fun storeLastStart(sessionConfig: SessionConfig, clientInfo: ClientInfo) {
        prefs.edit()
            .putString(KEY_LAST_START, gson.toJson(sessionConfig))
            .putString(KEY_LAST_START_CLIENT, gson.toJson(clientInfo))
            .apply()
    }

    private fun <T> read(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    companion object {
        private const val KEY_TRANSPORTS = "unified:config:transports"
        private const val KEY_MIDDLE_PATCHERS = "unified:config:middle_patchers"
        private const val KEY_LAST_START = "unified:config:last_start"
        private const val KEY_LAST_START_CLIENT = "unified:config:last_start_client"
    }
}
