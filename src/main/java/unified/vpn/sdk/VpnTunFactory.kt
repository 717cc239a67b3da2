/*
 * Marker type that VpnTransport stores and that every transport factory is handed.
 */
package unified.vpn.sdk

interface VpnTunFactory
