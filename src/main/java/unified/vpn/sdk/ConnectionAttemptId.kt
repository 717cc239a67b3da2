/*
 * One connection attempt's id, which prepareSessionId may take as the session id.
 */
package unified.vpn.sdk

data class ConnectionAttemptId(val id: String)
