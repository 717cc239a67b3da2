/*
 * A params object with no fields, made in this code through its Builder.
 */
package unified.vpn.sdk

class VpnParams {
    class Builder {
        fun build() = VpnParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
