package unified.vpn.sdk

/**
 * Wrapper class to both transport config and credentials source together.
 */
data class TransportConfigWithCredentialsSource(
    val config: TransportConfig,
    val credentialsSource: CredentialsSource?
)
