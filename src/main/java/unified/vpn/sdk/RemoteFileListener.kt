package unified.vpn.sdk

/** Handed in by the VPN service that hosts the SDK. */
interface RemoteFileListener
