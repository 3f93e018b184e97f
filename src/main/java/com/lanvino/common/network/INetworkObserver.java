package com.lanvino.common.network;

/** Observer of {@link NetworkModule}: connection changes and the cell service state. */
public interface INetworkObserver {
    enum ENetworkType {
        NONE, WIFI, MOBILE
    }

    /** Generation of the mobile data network. */
    enum EMobileType {
        NONE, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G
    }

    /** State of the cell (voice) service. */
    enum EPhoneMonitoring {
        IN_SERVICE, OUT_OF_SERVICE, EMERGENCY_ONLY, POWER_OFF
    }

    void onNetworkConnected(ENetworkType connectionType, EMobileType mobileType);

    void onNetworkDisconnected();

    void onPhoneStateChanged(EPhoneMonitoring phoneState);
}
