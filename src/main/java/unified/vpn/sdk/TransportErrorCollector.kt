/*
 * Marker type that VpnTransport stores for its subclasses to use.
 */
package unified.vpn.sdk

interface TransportErrorCollector
