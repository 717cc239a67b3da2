/*
 * A session's transport, location, remote-config switch and VPN params; edit() starts a Builder
 * that swaps fields by copy and leaves this object as it is.
 */
package unified.vpn.sdk

data class SessionConfig(
    val transport: String,
    val virtualLocation: String,
    val isDisableRemoteConfig: Boolean,
    val vpnParams: VpnParams
) {
    fun edit() = Builder(this)

    class Builder(private var config: SessionConfig) {
        fun withVpnParams(vpnParams: VpnParams) = apply { config = config.copy(vpnParams = vpnParams) }

        fun build() = config
    }
}
