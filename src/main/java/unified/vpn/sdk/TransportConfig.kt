package unified.vpn.sdk

/**
 * A transport by name, with the TransportFactory and the CredentialsSource classes that serve it.
 */
data class TransportConfig(
    val name: String,
    val vpnTransportClassSpec: ClassSpec,
    val credentialsSourceClassSpec: ClassSpec
)
