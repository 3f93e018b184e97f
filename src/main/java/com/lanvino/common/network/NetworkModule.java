/*
 * Tracks the device's active connection type, the mobile generation and the cell service state,
 * and lists interface addresses. The constructor reads the connection and registers the instance
 * as the one ConnectivityReceiver updates through onConnectivityChanged. update re-reads the
 * connection and notifies observers only when the type or generation changed. Service-state
 * callbacks update mPhoneState and notify observers the same way. The interface queries read
 * NetworkInterface on each call and keep no state.
 */
package com.lanvino.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The device's network: the active connection type (from the ConnectivityManager, refreshed by
 * {@link ConnectivityReceiver}), the cell service state and the addresses of the interfaces.
 */
public class NetworkModule {
    private static final String TAG = "NetworkModule";

    /** Connectivity states, each a {@link BaseConnectivityState#type}. */
    public enum EStates {
        Disconnected, ConnectedWifi, ConnectedCell, Suspended, PowerOff
    }

    /**
     * The most recently constructed module, and the only one the receiver updates. It stays null
     * until a module is built.
     */
    private static volatile NetworkModule sCurrent;

    private final Context mContext;
    private final SyncObservableDelegate<INetworkObserver> mObservers = new SyncObservableDelegate<>();
    private volatile INetworkObserver.ENetworkType mConnectionType;
    private volatile INetworkObserver.EMobileType mMobileType;
    /**
     * Reads as out of service until the first service-state callback arrives.
     */
    private volatile INetworkObserver.EPhoneMonitoring mPhoneState = INetworkObserver.EPhoneMonitoring.OUT_OF_SERVICE;

    public NetworkModule(Context context) {
        // The application context is kept so that this long-lived object does not hold an
        // activity.
        mContext = context.getApplicationContext();
        // Reads the connection before publishing this instance, so update always has a previous
        // value to compare with.
        readConnection();
        sCurrent = this;
        // A PhoneStateListener delivers on the looper of the thread that creates it, so creating
        // it from this posted task makes its callbacks arrive on the main thread.
        new Handler(Looper.getMainLooper()).post(this::listenToServiceState);
    }

    public void attachObserver(INetworkObserver observer) {
        mObservers.attachObserver(observer);
    }

    public void detachObserver(INetworkObserver observer) {
        mObservers.detachObserver(observer);
    }

    public INetworkObserver.ENetworkType getConnectionType() {
        return mConnectionType;
    }

    public INetworkObserver.EMobileType getMobileType() {
        return mMobileType;
    }

    public boolean isCellServiceReady() {
        return mPhoneState == INetworkObserver.EPhoneMonitoring.IN_SERVICE;
    }

    /** Called by {@link ConnectivityReceiver}: re-reads the connection and tells the observers of a change. */
    static void onConnectivityChanged() {
        NetworkModule module = sCurrent;
        if (module != null) {
            module.update();
        }
    }

    void update() {
        INetworkObserver.ENetworkType oldType = mConnectionType;
        INetworkObserver.EMobileType oldMobile = mMobileType;
        readConnection();
        final INetworkObserver.ENetworkType type = mConnectionType;
        final INetworkObserver.EMobileType mobile = mMobileType;
        // Only a change notifies. For example, WIFI to MOBILE/4G gives onNetworkConnected(MOBILE,
        // MOBILE_4G), a move from 3G to 4G notifies again, and a repeated broadcast with the same
        // state is dropped.
        if (type == oldType && mobile == oldMobile) {
            return;
        }
        Log.i(TAG, "connection " + oldType + " -> " + type + " (" + mobile + ")");
        if (type == INetworkObserver.ENetworkType.NONE) {
            mObservers.notifyObserver(observer -> observer.onNetworkDisconnected());
        } else {
            mObservers.notifyObserver(observer -> observer.onNetworkConnected(type, mobile));
        }
    }

    private void readConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network or one that is not connected counts as NONE.
        if (info == null || !info.isConnected()) {
            mConnectionType = INetworkObserver.ENetworkType.NONE;
            mMobileType = INetworkObserver.EMobileType.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            mConnectionType = INetworkObserver.ENetworkType.MOBILE;
            mMobileType = toMobileType(info.getSubtype());
        } else {
            mConnectionType = INetworkObserver.ENetworkType.WIFI;
            mMobileType = INetworkObserver.EMobileType.NONE;
        }
    }

    private static INetworkObserver.EMobileType toMobileType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return INetworkObserver.EMobileType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return INetworkObserver.EMobileType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return INetworkObserver.EMobileType.MOBILE_5G;
            // Any subtype not listed, including an unknown one, is reported as 3G.
            default:
                return INetworkObserver.EMobileType.MOBILE_3G;
        }
    }

    @SuppressWarnings("deprecation")
    private void listenToServiceState() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        // A refused registration, such as a security error, is logged. The phone state then stays
        // out of service.
        try {
            tm.listen(new PhoneStateListener() {
                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    onServiceState(serviceState.getState());
                }
            }, PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot listen to the service state", e);
        }
    }

    private void onServiceState(int state) {
        final INetworkObserver.EPhoneMonitoring phoneState;
        switch (state) {
            case ServiceState.STATE_IN_SERVICE:
                phoneState = INetworkObserver.EPhoneMonitoring.IN_SERVICE;
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                phoneState = INetworkObserver.EPhoneMonitoring.EMERGENCY_ONLY;
                break;
            case ServiceState.STATE_POWER_OFF:
                phoneState = INetworkObserver.EPhoneMonitoring.POWER_OFF;
                break;
            // Any unlisted state counts as out of service.
            default:
                phoneState = INetworkObserver.EPhoneMonitoring.OUT_OF_SERVICE;
        }
        // Observers hear only real changes.
        if (phoneState != mPhoneState) {
            mPhoneState = phoneState;
            mObservers.notifyObserver(observer -> observer.onPhoneStateChanged(phoneState));
        }
    }

    /** The first interface that is up, not loopback, and has a global IPv6 address. */
    public NetworkData getIpv6NetworkInterface() {
        for (NetworkInterface nic : interfaces()) {
            NetworkData data = toData(nic);
            if (data != null && data.getIpv6() != null && !isVpn(nic)) {
                return data;
            }
        }
        return null;
    }

    /** The VPN interface (tun/ppp/ipsec), or null; with {@code upOnly} only an interface that is up. */
    public NetworkData getVpnNetworkInterface(boolean upOnly) {
        for (NetworkInterface nic : interfaces()) {
            try {
                if (isVpn(nic) && (!upOnly || nic.isUp())) {
                    NetworkData data = toData(nic);
                    return data != null ? data : new NetworkData(nic.getName(), null, null);
                }
            } catch (SocketException e) {
                Log.w(TAG, "interface " + nic.getName(), e);
            }
        }
        return null;
    }

    private static boolean isVpn(NetworkInterface nic) {
        String name = nic.getName();
        // VPNs are recognised by interface name alone.
        return name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec");
    }

    /**
     * Returns an empty list when listing fails or yields null, so callers can loop without checks.
     */
    private static Iterable<NetworkInterface> interfaces() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            return all == null ? Collections.<NetworkInterface>emptyList() : Collections.list(all);
        } catch (SocketException e) {
            Log.w(TAG, "cannot list interfaces", e);
            return Collections.emptyList();
        }
    }

    /**
     * Takes the first IPv4 address and the first non-link-local IPv6 address. It returns null for
     * an interface that is down, loopback or unreadable, or one that has neither address.
     */
    private static NetworkData toData(NetworkInterface nic) {
        try {
            if (!nic.isUp() || nic.isLoopback()) {
                return null;
            }
        } catch (SocketException e) {
            return null;
        }
        String ip = null;
        String ipv6 = null;
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
            if (address instanceof Inet4Address && ip == null) {
                ip = address.getHostAddress();
            } else if (address instanceof Inet6Address && ipv6 == null && !address.isLinkLocalAddress()) {
                String host = address.getHostAddress();
                // Strips the scope suffix, so "2001:db8::1%wlan0" becomes "2001:db8::1".
                int scope = host.indexOf('%');
                ipv6 = scope < 0 ? host : host.substring(0, scope);
            }
        }
        return ip == null && ipv6 == null ? null : new NetworkData(nic.getName(), ip, ipv6);
    }
}
