package unified.vpn.sdk

import android.os.Bundle

/**
 * Gives the credentials that a transport connects with. A concrete source is named by class in
 * TransportConfig and has a (ClientInfo, RemoteFileListener) constructor.
 */
interface CredentialsSource {
    suspend fun load(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        extra: Bundle
    ): Result<CredentialsResponse>

    fun preloadCredentials(virtualLocation: String, params: Bundle)

    /**
     * May be null: the switchable source answers null for a location that hasn't been preloaded
     * yet.
     */
    fun get(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        params: Bundle
    ): CredentialsResponse?

    fun getReportingParams(extras: Bundle): Bundle
}
