/*
 * Resolves which transport's credentials source should serve a connection, then delegates
 * credential loading, preloading and lookup to that source. Every entry point first turns the
 * caller's Bundle into a start config through startHelper, then asks credsSourcePicker for the
 * current transport and its source. On the load path, prepareLoad picks the source, stores the
 * transport name, fetches optional remote config and builds a new Bundle; the middle patchers then
 * validate; realLoad asks the chosen source and stamps tracking data onto the response. Failures
 * are turned into TrackableException carrying session, transport and carrier. Separately, the last
 * start arguments are persisted in prefs and read back, with a fallback rebuilt from configSource.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking

/**
 * Piece of logic which provide transport factories, credentials for transport and VPN parameters.
 * Using extra data provided with client.
 */
internal class SwitchableCredentialsSource(
    private val gson: Gson,
    private val prefs: KeyValueStorage,
    private val configSource: UnifiedSdkConfigSource,
    private val startHelper: SwitcherParametersReader,
    private val switchableSourceFactory: SwitchableSourceFactory,
    private val credsSourcePicker: CredsSourcePicker,
    private val remoteFileListener: RemoteFileListener,
) : CredentialsSource {

    /**
     * Returns a failed Result rather than throwing, and every failure inside it ends up as a
     * TrackableException.
     */
    override suspend fun load(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        extra: Bundle
    ): Result<CredentialsResponse> {
        return runCatching {
            val startConfig = startHelper.read(extra)
            // True when either fast start or update rules is set; each middle patcher's validate
            // receives this flag.
            val isNeedUpdateSystem = startConfig.isFastStart || startConfig.isUpdateRules
            prepareLoad(virtualLocation, connectionAttemptId, extra)
                .also {
                    // The patchers run only after prepareLoad has succeeded and before the chosen
                    // source is asked for credentials, so a validate that throws stops the load.
                    configSource.loadMiddleConfigPatchers().forEach { configPatcherClz ->
                        val configPatcher = switchableSourceFactory.createMiddlePatcher(configPatcherClz)
                        configPatcher.validate(virtualLocation, isNeedUpdateSystem)
                    }
                }.let {
                    // realLoad reports failure through its Result, and getOrThrow turns that back
                    // into an exception so that the recovery below sees it.
                    realLoad(it)
                }.getOrThrow()
        }.recoverCatching { error ->
            throw error as? TrackableException ?: wrapTrackableException(
                VpnException.cast(error), transport = extra.getString(EXTRA_TRANSPORT_ID)
            )
        }
    }

    /**
     * Returns the parameters that realLoad needs: the chosen source, the session id used as parent
     * CAID, the resolved transport name and a Bundle rebuilt from the start config.
     */
    private suspend fun prepareLoad(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        params: Bundle
    ): CredsLoadParams {

        val startConfig = startHelper.read(params)
        // The same flag as in load; here it decides both how the session id is prepared and which
        // config version is requested from remote config.
        val isFastStart = startConfig.isFastStart || startConfig.isUpdateRules
        val sessionConfig = startConfig.sessionConfig
        val sessionId = startHelper.prepareSessionId(startConfig, connectionAttemptId, isFastStart)
        val requestedTransport = startConfig.sessionConfig.transport
        // An exception thrown by the picker is dropped. Like a picker with no source, it ends in
        // InvalidTransportException.
        val transportConfig = runCatching {
            credsSourcePicker.getCurrentSource(
                requestedTransport,
                startConfig.clientInfo,
                remoteFileListener
            )
        }.getOrNull()

        val source = transportConfig?.credentialsSource
        if (source == null) {
            throw wrapTrackableException(
                InvalidTransportException(),
                parentCAID = sessionId,
                transport = requestedTransport,
                carrier = startConfig.clientInfo.carrierId
            )
        }

        // The transport name recorded from here on comes from the picked config, not from the
        // requested one, so the two can differ.
        val transport = transportConfig.config.name

        // The transport is stored before remote config is fetched, so it stays stored even if a
        // later step fails.
        saveLastTransport(transport)
        // try calling remote config here
        val loadConfig = remoteConfig(
            startConfig.clientInfo,
            sessionConfig.isDisableRemoteConfig,
            isFastStart
        )

        // A failed remote config load is not fatal: getOrNull passes null as loadConfig, and the
        // sdk version falls back to an empty string.
        return CredsLoadParams(
            credentialsSource = source,
            virtualLocation = virtualLocation,
            connectionAttemptId = connectionAttemptId,
            parentCAID = sessionId,
            transport = transport,
            config = startConfig,
            bundle = startHelper.toBundle(
                sessionConfig = sessionConfig,
                credentials = startConfig.credentials,
                clientInfo = startConfig.clientInfo,
                sdkVersion = startConfig.sdkVersion ?: "",
                loadConfig = loadConfig.getOrNull(),
                multiConfigHolder = startConfig.multiConfigHolder,
                isFallbackStart = startConfig.isFallbackStart

            ),
            transportConfigWithCredentialsSource = transportConfig
        )
    }

    /**
     * Only credsLoadParams.bundle is handed to the chosen source, not the caller's original
     * extras.
     */
    private suspend fun realLoad(credsLoadParams: CredsLoadParams): Result<CredentialsResponse> {
        return credsLoadParams.credentialsSource
            .load(
                credsLoadParams.virtualLocation,
                credsLoadParams.connectionAttemptId,
                credsLoadParams.bundle
            )
            .map { response ->
                response.apply {
                    // The whole start config and the picked transport config are serialized to
                    // JSON into customParams, under these two keys.
                    customParams.putString("key:transport:factories", gson.toJson(credsLoadParams.config))
                    customParams.putString(
                        EXTRA_TRANSPORT_ID,
                        credsLoadParams.transportConfigWithCredentialsSource.config.let(gson::toJson)
                    )
                    // parent_caid is written only when a session id exists. server_protocol and
                    // partner_carrier below are always written.
                    if (!credsLoadParams.parentCAID.isNullOrEmpty()) {
                        trackingData.putString(
                            "parent_caid",
                            credsLoadParams.parentCAID
                        )
                    }
                    trackingData.putString(
                        "server_protocol",
                        credsLoadParams.transport
                    )
                    trackingData.putString(
                        "partner_carrier",
                        credsLoadParams.config.clientInfo.carrierId
                    )
                    val virtualLocation = credsLoadParams.virtualLoc
                    // When no virtual location is set, vl_code is filled with the fixed value OPT.
                    if (TextUtils.isEmpty(virtualLocation)) {
                        trackingData.putString("vl_code", "OPT")
                    } else {
                        trackingData.putString(
                            "vl_code",
                            virtualLocation
                        )
                    }
                    LOGGER.debug("%s", config)
                }
            }
            .recoverCatching { error ->
                LOGGER.error(error)
                // Errors from the chosen source are tagged with the session and transport here.
                // load passes an already tagged TrackableException on unchanged.
                throw wrapTrackableException(
                    VpnException.cast(error),
                    parentCAID = credsLoadParams.parentCAID,
                    transport = credsLoadParams.transport,
                    carrier = credsLoadParams.config.clientInfo.carrierId
                )
            }
    }

    /**
     * Yields success with null when no RemoteConfigLoader is registered or when remote config is
     * disabled. Only an exception from loadConfigSuspend yields a failure.
     */
    private suspend fun remoteConfig(
        clientInfo: ClientInfo,
        disable: Boolean,
        fastStart: Boolean
    ): Result<CallbackData?> {
        val loaderParams = mutableMapOf("client" to clientInfo)
        val loader = DepsLocator.instance().optional(RemoteConfigLoader::class.java, loaderParams)
            ?.takeIf { disable.not() }
        return runCatching {
            loader?.loadConfigSuspend(
                requestedVersion = if (fastStart) {
                    RemoteConfigRepository.CONFIG_MAX_TTL
                } else {
                    0L
                }
            )
        }
    }

    /**
     * Blocks the calling thread while the source is picked. If no source is found, nothing is
     * preloaded.
     */
    override fun preloadCredentials(virtualLocation: String, params: Bundle) {
        val startConfig = startHelper.read(params)
        val credentialsSource = runBlocking {
            credsSourcePicker.getCurrentSource(
                startConfig.sessionConfig.transport,
                startConfig.clientInfo,
                remoteFileListener
            )
        }?.credentialsSource
        credentialsSource?.preloadCredentials(
            virtualLocation,
            params
        )
    }

    private fun saveLastTransport(transport: String) {
        prefs.edit().putString(PREF_LAST_TRANSPORT, transport).commit()
    }

    /**
     * Blocks the calling thread while the source is picked, and returns null when no source is
     * found; the caller's params are passed through unchanged.
     */
    override fun get(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        params: Bundle
    ): CredentialsResponse? {
        val startConfig = startHelper.read(params)
        return runBlocking {
            credsSourcePicker.getCurrentSource(
                startConfig.sessionConfig.transport,
                startConfig.clientInfo,
                remoteFileListener
            )
        }
            ?.credentialsSource
            ?.get(
                virtualLocation,
                connectionAttemptId,
                params
            )
    }

    /**
     * An exception that is already a TrackableException is changed in place rather than wrapped
     * again. The default empty parentCAID means no parent_caid entry is added.
     */
    private fun wrapTrackableException(
        e: VpnException,
        parentCAID: String? = "",
        transport: String? = null,
        carrier: String? = ""
    ): TrackableException {
        return (e as? TrackableException ?: TrackableException(mutableMapOf(), e)).apply {
            if (!TextUtils.isEmpty(parentCAID)) {
                trackingData.put("parent_caid", parentCAID)
            }
            // A null transport is stored as an empty string, but carrier is stored as given, even
            // when it is null.
            trackingData.put("server_protocol", transport ?: "")
            trackingData.put("partner_carrier", carrier)
        }
    }

    /**
     * Returns the stored arguments when they decode fully. Otherwise it rebuilds arguments from
     * the last start config and client kept in configSource.
     */
    suspend fun loadStartParams(): VpnStartArguments? {
        val value = prefs.getString(KEY_LAST_START_PARAMS, "")
        // Values are read strictly in stored order, so this sequence has to mirror how the parcel
        // was written. A missing virtual location, reason or extras Bundle makes the whole decode
        // return null.
        val result = DataParcel.readData<VpnStartArguments?>(value) {
            // the first and the fourth stored strings are not used
            readString()
            val virtualLocation = readString() ?: return@readData null
            val reason = readString() ?: return@readData null
            readString()
            val appPolicyMode = readInt()
            val apps = mutableListOf<String>().also { readStringList(it) }
            val extras = readBundle(Bundle::class.java.classLoader) ?: return@readData null
            // Booleans are stored as ints, and only the value 1 counts as true.
            val killSwitch = readInt() == 1
            val bypassCaptivePortal = readInt() == 1
            VpnStartArguments(
                virtualLocation,
                reason,
                AppPolicy(appPolicyMode, apps),
                extras,
                killSwitch,
                bypassCaptivePortal
            )
        }
        if (result != null)
            return result

        val lastStartIntent = configSource.loadLastStart()
        // The fallback keeps the last session config but replaces its VPN params with a freshly
        // built default.
        val sessionConfig = lastStartIntent.edit()
            .withVpnParams(VpnParams.newBuilder().build())
            .build()

        // Passes no credentials, load config or multi-config holder, and a fixed version string,
        // and marks the start as not a fallback start.
        val lastStartExtra = startHelper.toBundle(
            sessionConfig,
            null,
            configSource.loadLastStartClient(),
            "5.2.0-RC5",
            null,
            null,
            false
        )

        // The rebuilt arguments apply to all apps and have an empty virtual location.
        return VpnStartArguments.newBuilder()
            .setAppPolicy(AppPolicy.forAll())
            .setReason("m_ui")
            .setVirtualLocation("")
            .setExtra(lastStartExtra)
            .build()
    }

    /**
     * A null argument is ignored, so the previously stored value stays in place.
     */
    suspend fun storeStartParams(params: VpnStartArguments?) {
        if (params != null) {
            prefs.edit()
                .putString(KEY_LAST_START_PARAMS, DataParcel.write(params))
                .apply()
        }
    }

    /**
     * Derives the reporting values from the requested transport in the extras, not from the
     * transport picked or stored by a load.
     */
    override fun getReportingParams(extras: Bundle): Bundle {
        val startConfig = startHelper.read(extras)
        return Bundle().apply {
            putString("server_protocol", startConfig.sessionConfig.transport)
            putString("partner_carrier", startConfig.clientInfo.carrierId)
        }
    }

    companion object {
        /**
         * Written by saveLastTransport with the transport name resolved during each load.
         */
        const val PREF_LAST_TRANSPORT = "hydrasdk:creds:transport:last"
        const val EXTRA_TRANSPORT_ID = "extra:transportid"
        /**
         * The key under which storeStartParams writes the start arguments and from which
         * loadStartParams reads them.
         */
        private const val KEY_LAST_START_PARAMS = "key:last_start_params:2"
        private val LOGGER = Logger.create("SwitchableCredentialsSource")
    }
}
