package unified.vpn.sdk

import android.os.Bundle

/**
 * Everything one credentials load needs, with the source carried beside the transport config it
 * was picked with.
 */
internal data class CredsLoadParams(
    val credentialsSource: CredentialsSource,
    val virtualLocation: String,
    val connectionAttemptId: ConnectionAttemptId,
    val parentCAID: String?,
    val transport: String,
    val config: StartConfig,
    val bundle: Bundle,
    val transportConfigWithCredentialsSource: TransportConfigWithCredentialsSource
) {
    /** The session's own virtual location, not the one that load was asked for. */
    val virtualLoc: String
        get() = config.sessionConfig.virtualLocation
}
