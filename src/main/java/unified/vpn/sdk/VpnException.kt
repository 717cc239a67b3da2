package unified.vpn.sdk

/**
 * Open, because InvalidTransportException and TrackableException extend it.
 */
open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /** The same object when it is a VpnException, else one wrapping it. */
        @JvmStatic
        fun cast(e: Throwable) = e as? VpnException ?: VpnException(e.message, e)
    }
}
