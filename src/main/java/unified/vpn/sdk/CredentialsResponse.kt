package unified.vpn.sdk

import android.os.Bundle

/**
 * @param config what the transport connects with
 */
class CredentialsResponse(
    val config: String,
    val customParams: Bundle = Bundle(),
    val trackingData: Bundle = Bundle()
)
