package unified.vpn.sdk

import android.content.Context

/**
 * Makes a transport; a concrete factory is named by class in TransportConfig and has a
 * no-argument constructor.
 */
interface TransportFactory {
    /**
     * A failure thrown here is caught and logged by SwitchableSourceFactory, which then returns
     * null.
     */
    fun create(
        context: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector,
    ): VpnTransport
}
