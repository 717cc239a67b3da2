package unified.vpn.sdk

import android.os.Bundle

/**
 * What a transport starts with, made by the caller from a CredentialsResponse.
 */
class VpnServiceCredentials(val config: String, val customParams: Bundle)
