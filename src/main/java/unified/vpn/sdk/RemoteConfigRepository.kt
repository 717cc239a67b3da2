package unified.vpn.sdk

/**
 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
 */
object RemoteConfigRepository {
    /** The version asked for on a fast start: the longest-lived config that is kept. */
    const val CONFIG_MAX_TTL: Long = 24 * 60 * 60 * 1000L
}
