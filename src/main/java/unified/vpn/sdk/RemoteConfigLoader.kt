package unified.vpn.sdk

/**
 * Optional: the caller may register one in DepsLocator.
 */
interface RemoteConfigLoader {
    /**
     * The tests see 0 asked on a normal start and CONFIG_MAX_TTL on a fast start.
     */
    suspend fun loadConfigSuspend(requestedVersion: Long): CallbackData?
}
