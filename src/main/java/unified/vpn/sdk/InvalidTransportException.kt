/*
 * A VpnException with a fixed message; the tests expect it when a named class can't be made.
 */
package unified.vpn.sdk

class InvalidTransportException : VpnException("No transport for this config")
