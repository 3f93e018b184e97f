/*
 * Callbacks for network and cell events, one method per event.
 */
package com.lanvino.common.network;

/** Events a connectivity state reacts to. */
public interface IConnectivityEvents {
    void onDisconnected();

    void onCellDisconnected();

    void onSuspended();

    void onPowerOff();

    void onConnectedWifi();

    void onConnectedCell(INetworkObserver.EMobileType type);

    void onCell(INetworkObserver.EMobileType type);
}
