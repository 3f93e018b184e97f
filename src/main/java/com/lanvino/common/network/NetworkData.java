/*
 * Holds an interface's name with its IPv4 and IPv6 address strings. Either address may be null.
 */
package com.lanvino.common.network;

/** Addresses of one network interface. */
public class NetworkData {
    private final String mName;
    private final String mIp;
    private final String mIpv6;

    public NetworkData(String name, String ip, String ipv6) {
        mName = name;
        mIp = ip;
        mIpv6 = ipv6;
    }

    public String getName() {
        return mName;
    }

    public String getIp() {
        return mIp;
    }

    public String getIpv6() {
        return mIpv6;
    }
}
