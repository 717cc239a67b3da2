/*
 * Marker type for the probes a transport lists in getTransportSpecificProbes.
 */
package unified.vpn.sdk

interface NetworkProbe
