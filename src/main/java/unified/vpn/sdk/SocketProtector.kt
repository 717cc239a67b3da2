/*
 * Marker type passed on to each transport that a TransportFactory creates.
 */
package unified.vpn.sdk

interface SocketProtector
