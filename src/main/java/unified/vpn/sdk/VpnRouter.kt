/*
 * Marker type for the transport and probe routes a factory receives.
 */
package unified.vpn.sdk

interface VpnRouter
