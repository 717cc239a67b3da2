// Stand-in for the VPN service that hosts the SDK and hands in these parts; none of their members
// is called here.
package unified.vpn.sdk

object VpnServiceStub : SocketProtector, VpnRouter, VpnTunFactory, TransportErrorCollector,
    NetworkTypeSource, RemoteFileListener
