package unified.vpn.sdk

/**
 * What a start hands to the credentials sources; serialized into customParams, so it holds no Bundle.
 */
data class StartConfig(
    val sessionConfig: SessionConfig,
    val clientInfo: ClientInfo,
    val credentials: String?,
    val sdkVersion: String?,
    val multiConfigHolder: String?,
    val isFallbackStart: Boolean,
    val isFastStart: Boolean,
    val isUpdateRules: Boolean
)
