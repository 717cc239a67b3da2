/*
 * The body text of a loaded remote config, the only part toBundle keeps.
 */
package unified.vpn.sdk

data class CallbackData(val body: String)
