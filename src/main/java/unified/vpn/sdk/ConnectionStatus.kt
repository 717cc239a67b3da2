/*
 * A transport's connection state as text; empty() gives a blank state.
 */
package unified.vpn.sdk

data class ConnectionStatus(val state: String) {
    companion object {
        @JvmStatic
        fun empty() = ConnectionStatus("")
    }
}
