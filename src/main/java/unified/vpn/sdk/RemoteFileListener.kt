/*
 * Marker type passed to each credentials source's two-argument constructor.
 */
package unified.vpn.sdk

interface RemoteFileListener
