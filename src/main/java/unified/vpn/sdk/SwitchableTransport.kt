/*
 * Wraps one real VPN transport chosen per session and hands every transport call to it. Before a
 * start, prepareStartVpn reads the switcher parameters from the bundle and loads the transport
 * configs. It picks a config by name, then builds that transport or reuses it from a cache keyed
 * by name. onStartVpn chooses again from the credentials, so the active transport can change
 * between prepare and start. Every other override forwards to currentTransport, or returns a
 * neutral default when there is none.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.runBlocking

class SwitchableTransport(
    private val sourceFactory: SwitchableSourceFactory,
    private val switcherParametersReader: SwitcherParametersReader,
    private val configSource: UnifiedSdkConfigSource,
    socketProtector: SocketProtector,
    transportRoute: VpnRouter,
    probeRoute: VpnRouter,
    tunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector,
) : VpnTransport(tunFactory, transportErrorCollector) {

    companion object {
        private val LOGGER = Logger.create("SwitchableTransport")
    }

    /**
     * Holds transports keyed by TransportConfig.name, so a name seen before reuses the same
     * instance. Nothing in this class removes entries.
     */
    private val transportMap: MutableMap<String, VpnTransport> = mutableMapOf()
    private val socketProtector: SocketProtector
    private val transportRoute: VpnRouter
    private val probeRoute: VpnRouter

    @JvmField
    var currentTransport: VpnTransport? = null

    /**
     * Blocks the calling thread until loadTransports finishes. For configs [a, b], a session
     * transport of "b" gives b and "c" gives a; a null or empty list gives null.
     */
    private fun getTransportConfig(bundle: Bundle): TransportConfig? {
        val startConfig = switcherParametersReader.read(bundle)
        val configs = runBlocking {
            configSource.loadTransports()
        }
        // Prefer the transport named in the session config, otherwise take the first one
        return configs?.firstOrNull {
            it.name == startConfig.sessionConfig.transport
        } ?: configs?.firstOrNull()
    }

    init {
        this.socketProtector = socketProtector
        this.transportRoute = transportRoute
        this.probeRoute = probeRoute
    }

    /**
     * Any failure in reading, loading or creating is logged and swallowed, so the start flow goes
     * on and onStartVpn resolves the transport again.
     */
    override fun prepareStartVpn(bundle: Bundle) {
        try {
            getTransportConfig(bundle)?.run {
                ensureTransport(this)
            }
            currentTransport?.prepareStartVpn(bundle)
        } catch (e: Throwable) {
            LOGGER.error(e)
        }
    }

    override fun onStartVpn(credentials: VpnServiceCredentials) {
        val transportConfig = switcherParametersReader.transportConfig(credentials)
        ensureTransport(transportConfig)

        // If the factory returned null, no transport is started and listeners get
        // InvalidTransportException instead.
        if (currentTransport != null) {
            currentTransport!!.startVpn(credentials)
        } else {
            notifyDisconnected(InvalidTransportException())
        }
    }

    /**
     * currentTransport is overwritten even when the factory returns null. A failed lookup
     * therefore clears the previous transport rather than keeping it.
     */
    private fun ensureTransport(transportConfig: TransportConfig) {
        currentTransport = transportMap[transportConfig.name]
        if (currentTransport == null) {
            currentTransport = sourceFactory.createTransport(
                transportConfig.vpnTransportClassSpec.type,
                transportRoute,
                probeRoute,
                socketProtector,
                vpnTunFactory,
                transportErrorCollector,
            )
            if (currentTransport != null) {
                transportMap[transportConfig.name] = currentTransport!!
            }
        }
    }

    override fun onStopVpn() {
        if (currentTransport != null) {
            currentTransport!!.stopVpn()
        }
    }

    override fun getConnectionStatus(): ConnectionStatus {
        return currentTransport?.connectionStatus ?: ConnectionStatus.empty()
    }

    override fun getTransportName(): String {
        // Without a delegate, this falls back to this wrapper's fully qualified class name.
        return currentTransport?.transportName ?: SwitchableTransport::class.java.name
    }

    override fun version(): String {
        return currentTransport?.version() ?: ""
    }

    override fun getScannedConnectionsCount(networkType: String): Int {
        return currentTransport?.getScannedConnectionsCount(networkType) ?: 0
    }

    override fun resetScannedConnectionsCount() {
        currentTransport?.resetScannedConnectionsCount()
    }

    override fun getSessionScannedConnectionsCount(): Int {
        return currentTransport?.sessionScannedConnectionsCount ?: 0
    }

    override fun addTransportCallback(transportCallback: VpnTransportCallback) {
        // Registers on both the wrapper and the current delegate, so events raised by either one
        // reach the callback.
        super.addTransportCallback(transportCallback)
        currentTransport?.addTransportCallback(transportCallback)
    }

    override fun removeTransportCallback(transportCallback: VpnTransportCallback) {
        super.removeTransportCallback(transportCallback)
        currentTransport?.removeTransportCallback(transportCallback)
    }

    override fun getTransportSpecificProbes(): List<NetworkProbe> {
        return currentTransport?.transportSpecificProbes ?: emptyList()
    }

    override fun onUpdateConfig(params: VpnServiceCredentials) {
        currentTransport?.updateConfig(params)
    }

    override fun performVoidOperation(opType: Int, bundle: Bundle) {
        currentTransport?.performVoidOperation(opType, bundle)
    }

    override fun performBundleOperation(opType: Int, options: Bundle): Bundle {
        // With no delegate, the base class builds the result.
        return currentTransport?.performBundleOperation(opType, options)
                ?: super.performBundleOperation(opType, options)
    }

    override fun startPerformanceTest(ip: String, config: String) {
        currentTransport?.startPerformanceTest(ip, config)
    }

    override fun abortPerformanceTest() {
        currentTransport?.abortPerformanceTest()
    }

    override fun isSupportsPersistTun(): Boolean {
        return currentTransport?.isSupportsPersistTun ?: false
    }

    override fun getCancelThreshold(): Long {
        return currentTransport?.cancelThreshold ?: super.getCancelThreshold()
    }
}
