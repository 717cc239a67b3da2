/*
 * Builds the switchable transport for the SDK. It takes the config source, the transport source
 * factory and the switcher parameter reader from the shared DepsLocator. The routers, socket
 * protector, tun factory and error collector supplied by the caller pass straight through to each
 * transport it later creates.
 */
package unified.vpn.sdk

import android.content.Context

class SwitchableTransportFactory : TransportFactory {
    override fun create(
        context: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector,
    ): VpnTransport {
        val configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
        val switchableSourceFactory = DepsLocator.instance().provide(
            SwitchableSourceFactory::class.java
        )
        // This reader picks the transport config from the start bundle and from the credentials.
        val startHelper = DepsLocator.instance().provide(SwitcherParametersReader::class.java)
        return SwitchableTransport(
            switchableSourceFactory,
            startHelper,
            configSource,
            socketProtector,
            vpnRouter,
            probeRouter,
            vpnTunFactory,
            transportErrorCollector,
        )
    }
}
