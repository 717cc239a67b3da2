/*
 * Packs a session's start inputs into a Bundle under fixed string keys, with SessionConfig and
 * ClientInfo as Gson JSON, and unpacks them into a StartConfig. toBundle writes neither
 * KEY_FAST_START nor KEY_UPDATE_RULES, so read gives false for both unless the caller puts them in
 * itself. The same instance also holds the session id between starts and parses the
 * TransportConfig JSON that credentials carry in customParams.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

/**
 * Writes the start parameters into a Bundle and reads them back.
 */
class SwitcherParametersReader(private val gson: Gson) {
    /**
     * Null at first and kept across calls, so a fast start can only keep an id when one reader
     * instance serves the whole session.
     */
    private var sessionId: String? = null

    fun toBundle(
        sessionConfig: SessionConfig,
        credentials: String?,
        clientInfo: ClientInfo,
        sdkVersion: String,
        loadConfig: CallbackData?,
        multiConfigHolder: String?,
        isFallbackStart: Boolean
    ) = Bundle().apply {
        putString(KEY_SESSION_CONFIG, gson.toJson(sessionConfig))
        putString(KEY_CREDENTIALS, credentials)
        putString(KEY_CLIENT_INFO, gson.toJson(clientInfo))
        putString(KEY_SDK_VERSION, sdkVersion)
        putString(KEY_REMOTE_CONFIG, loadConfig?.body)
        putString(KEY_MULTI_CONFIG_HOLDER, multiConfigHolder)
        putBoolean(KEY_FALLBACK_START, isFallbackStart)
    }

    /**
     * Each key is read back as toBundle wrote it, and booleans missing from the bundle read as
     * false.
     */
    fun read(bundle: Bundle) = StartConfig(
        gson.fromJson(bundle.getString(KEY_SESSION_CONFIG), SessionConfig::class.java),
        gson.fromJson(bundle.getString(KEY_CLIENT_INFO), ClientInfo::class.java),
        bundle.getString(KEY_CREDENTIALS),
        bundle.getString(KEY_SDK_VERSION),
        bundle.getString(KEY_MULTI_CONFIG_HOLDER),
        bundle.getBoolean(KEY_FALLBACK_START),
        bundle.getBoolean(KEY_FAST_START),
        bundle.getBoolean(KEY_UPDATE_RULES)
    )

    /**
     * The session's first attempt id: a new start takes the given attempt's, a fast start keeps
     * the one given before.
     */
    fun prepareSessionId(
        startConfig: StartConfig,
        connectionAttemptId: ConnectionAttemptId,
        isFastStart: Boolean
    ): String? {
        // The id is taken on every non-fast start, and on a fast start that finds none held. For
        // example, a load with a1 followed by a fast start with a2 returns a1.
        if (!isFastStart || sessionId == null) {
            sessionId = connectionAttemptId.id
        }
        return sessionId
    }

    /** The TransportConfig that SwitchableCredentialsSource put in the credentials. */
    fun transportConfig(credentials: VpnServiceCredentials): TransportConfig = gson.fromJson(
        credentials.customParams.getString(SwitchableCredentialsSource.EXTRA_TRANSPORT_ID),
        TransportConfig::class.java
    )

    companion object {
        const val KEY_FAST_START = "params:fast_start"
        const val KEY_UPDATE_RULES = "params:update_rules"
        private const val KEY_SESSION_CONFIG = "params:session_config"
        private const val KEY_CREDENTIALS = "params:credentials"
        private const val KEY_CLIENT_INFO = "params:client_info"
        private const val KEY_SDK_VERSION = "params:sdk_version"
        private const val KEY_REMOTE_CONFIG = "params:remote_config"
        private const val KEY_MULTI_CONFIG_HOLDER = "params:multi_config_holder"
        private const val KEY_FALLBACK_START = "params:fallback_start"
    }
}
