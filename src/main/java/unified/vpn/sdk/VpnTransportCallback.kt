/*
 * VpnTransport.notifyDisconnected tells it of each disconnect, with the cause.
 */
package unified.vpn.sdk

interface VpnTransportCallback {
    fun onDisconnected(e: VpnException)
}
