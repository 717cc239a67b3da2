/*
 * Abstract base that each transport extends: the public final start, stop and config-update calls
 * pass straight to protected hooks that the subclass supplies. It keeps a list of callbacks and
 * tells each of them when the subclass reports a disconnect. A few members have defaults a
 * subclass may override: prepareStartVpn does nothing, performBundleOperation returns an empty
 * Bundle, and the cancel threshold is zero.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every transport: start, stop and config updates go through the final methods, which
 * run the transport's own steps.
 */
public abstract class VpnTransport {
    protected final VpnTunFactory vpnTunFactory;
    protected final TransportErrorCollector transportErrorCollector;
    /**
     * Copy-on-write, so notifyDisconnected walks a snapshot, and a callback can add or remove
     * callbacks during notification without a ConcurrentModificationException.
     */
    private final List<VpnTransportCallback> callbacks = new CopyOnWriteArrayList<>();

    public VpnTransport(VpnTunFactory vpnTunFactory, TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
        this.transportErrorCollector = transportErrorCollector;
    }

    /**
     * Does nothing here; a subclass can override it to get ready from the start bundle before
     * startVpn.
     */
    public void prepareStartVpn(Bundle bundle) {
    }

    public final void startVpn(VpnServiceCredentials credentials) {
        onStartVpn(credentials);
    }

    public final void stopVpn() {
        onStopVpn();
    }

    public final void updateConfig(VpnServiceCredentials credentials) {
        onUpdateConfig(credentials);
    }

    protected abstract void onStartVpn(VpnServiceCredentials credentials);

    protected abstract void onStopVpn();

    protected abstract void onUpdateConfig(VpnServiceCredentials credentials);

    public abstract ConnectionStatus getConnectionStatus();

    public abstract String getTransportName();

    public abstract String version();

    public abstract int getScannedConnectionsCount(String networkType);

    public abstract void resetScannedConnectionsCount();

    public abstract int getSessionScannedConnectionsCount();

    public abstract List<NetworkProbe> getTransportSpecificProbes();

    public abstract void performVoidOperation(int opType, Bundle bundle);

    public Bundle performBundleOperation(int opType, Bundle options) {
        return new Bundle();
    }

    public abstract void startPerformanceTest(String ip, String config);

    public abstract void abortPerformanceTest();

    public abstract boolean isSupportsPersistTun();

    public long getCancelThreshold() {
        return 0;
    }

    public void addTransportCallback(VpnTransportCallback transportCallback) {
        callbacks.add(transportCallback);
    }

    public void removeTransportCallback(VpnTransportCallback transportCallback) {
        callbacks.remove(transportCallback);
    }

    /**
     * Callbacks run on the caller's thread in the order they were registered, and one that throws
     * stops the rest.
     */
    protected void notifyDisconnected(VpnException e) {
        for (VpnTransportCallback callback : callbacks) {
            callback.onDisconnected(e);
        }
    }
}
