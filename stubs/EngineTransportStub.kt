// Stand-in for a VPN engine transport, which this part of the SDK does not hold: it opens no
// tunnel; it keeps the config that it was started with and reports its status and name from it.
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle

class EngineTransportStubFactory : TransportFactory {
    override fun create(
        context: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector,
    ): VpnTransport = EngineTransportStub(vpnTunFactory, transportErrorCollector)
}

class EngineTransportStub(
    vpnTunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector
) : VpnTransport(vpnTunFactory, transportErrorCollector) {
    private var config: String? = null

    override fun onStartVpn(credentials: VpnServiceCredentials) {
        config = credentials.config
    }

    override fun onStopVpn() {
        config = null
    }

    override fun onUpdateConfig(credentials: VpnServiceCredentials) {
        config = credentials.config
    }

    override fun getConnectionStatus() = ConnectionStatus(if (config == null) "IDLE" else "CONNECTED $config")
    override fun getTransportName() = "engine-stub" + (config?.let { "[$it]" } ?: "")
    override fun version() = "stub"
    override fun getScannedConnectionsCount(networkType: String) = 0
    override fun resetScannedConnectionsCount() {}
    override fun getSessionScannedConnectionsCount() = 0
    override fun getTransportSpecificProbes() = emptyList<NetworkProbe>()
    override fun performVoidOperation(opType: Int, bundle: Bundle) {}
    override fun startPerformanceTest(ip: String, config: String) {}
    override fun abortPerformanceTest() {}
    override fun isSupportsPersistTun() = false
}
