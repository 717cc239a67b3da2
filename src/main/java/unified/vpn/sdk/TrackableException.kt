package unified.vpn.sdk

/**
 * A VpnException that carries the data reported with it.
 */
class TrackableException(
    val trackingData: MutableMap<String, String?>,
    e: VpnException
) : VpnException(e.message, e)
