/*
 * Marker type that SwitchableSourceFactory passes into each transport factory it calls.
 */
package unified.vpn.sdk

interface NetworkTypeSource
