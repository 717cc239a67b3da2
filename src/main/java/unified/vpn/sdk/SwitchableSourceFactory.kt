package unified.vpn.sdk

import android.content.Context

/**
 * Makes transports, middle patchers and credentials sources from the class names in the config.
 */
class SwitchableSourceFactory(
    private val context: Context,
    private val networkTypeSource: NetworkTypeSource
) {
    /** Null, logged, when the factory named by type can't be made or fails. */
    fun createTransport(
        type: String,
        transportRoute: VpnRouter,
        probeRoute: VpnRouter,
        socketProtector: SocketProtector,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport? = runCatching {
        (Class.forName(type).getDeclaredConstructor().newInstance() as TransportFactory).create(
            context, socketProtector, transportRoute, probeRoute, networkTypeSource, vpnTunFactory,
            transportErrorCollector
        )
    }.onFailure(LOGGER::error).getOrNull()

    /**
     * Unlike the other two methods, this one lets failures out: a missing class, a missing
     * no-argument constructor or a failing constructor throws to the caller.
     */
    fun createMiddlePatcher(className: String) =
        Class.forName(className).getDeclaredConstructor().newInstance() as MiddleConfigPatcher

    /** Null, logged, when the source named by type can't be made. */
    fun createCredentialsSource(
        type: String,
        clientInfo: ClientInfo,
        remoteFileListener: RemoteFileListener
    ): CredentialsSource? = runCatching {
        // Needs a constructor declared with exactly (ClientInfo, RemoteFileListener), since a
        // subtype parameter won't match. Any failure, including a wrong cast, gives null.
        Class.forName(type)
            .getDeclaredConstructor(ClientInfo::class.java, RemoteFileListener::class.java)
            .newInstance(clientInfo, remoteFileListener) as CredentialsSource
    }.onFailure(LOGGER::error).getOrNull()

    companion object {
        private val LOGGER = Logger.create("SwitchableSourceFactory")
    }
}
