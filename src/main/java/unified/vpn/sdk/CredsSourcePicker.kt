package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Picks the transport config for a requested transport, with its credentials source.
 */
class CredsSourcePicker(
    private val configSource: UnifiedSdkConfigSource,
    private val sourceFactory: SwitchableSourceFactory
) {
    /** Made once per config name, so load, preload and get reach the same source. */
    private val sources = ConcurrentHashMap<String, CredentialsSource>()

    /** The config of that name, else the first, as SwitchableTransport picks; null when none. */
    suspend fun getCurrentSource(
        transport: String,
        clientInfo: ClientInfo,
        remoteFileListener: RemoteFileListener
    ): TransportConfigWithCredentialsSource? {
        val configs = configSource.loadTransports()
        // An unknown name falls back to the first config; nothing stored, or an empty list, gives
        // null.
        val config = configs?.firstOrNull { it.name == transport } ?: configs?.firstOrNull() ?: return null
        // A source that can't be made isn't cached, so the next call tries again, and the result
        // carries a null source.
        val source = sources[config.name] ?: sourceFactory.createCredentialsSource(
            config.credentialsSourceClassSpec.type,
            clientInfo,
            remoteFileListener
        )?.also { sources[config.name] = it }
        return TransportConfigWithCredentialsSource(config, source)
    }
}
