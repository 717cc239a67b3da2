// Stand-in for the credentials server, which can't be reached here: it answers a config built from
// the location and the client's carrier that it was asked for, keeps it for get and
// preloadCredentials, and fails for a location that it does not serve.
package unified.vpn.sdk

import android.os.Bundle

class CredentialsServerStub(
    private val clientInfo: ClientInfo,
    remoteFileListener: RemoteFileListener
) : CredentialsSource {
    private val answers = mutableMapOf<String, CredentialsResponse>()

    override suspend fun load(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        extra: Bundle
    ) = runCatching { answer(virtualLocation) }

    override fun preloadCredentials(virtualLocation: String, params: Bundle) {
        runCatching { answer(virtualLocation) }
    }

    override fun get(virtualLocation: String, connectionAttemptId: ConnectionAttemptId, params: Bundle) =
        answers[virtualLocation]

    override fun getReportingParams(extras: Bundle) = Bundle()

    private fun answer(location: String): CredentialsResponse {
        if (location !in SERVED_LOCATIONS) throw VpnException("location '$location' is not served")
        return CredentialsResponse("server=$location;carrier=${clientInfo.carrierId}")
            .also { answers[location] = it }
    }

    companion object {
        val SERVED_LOCATIONS = setOf("us", "de")
    }
}
