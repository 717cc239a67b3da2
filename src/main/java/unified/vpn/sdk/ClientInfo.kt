/*
 * The client's carrier id, stored as JSON in start bundles and prefs.
 */
package unified.vpn.sdk

data class ClientInfo(val carrierId: String)
