package com.lanvino.common.controller.accounts_v2.core.registration.channels.stretto_tunnel;

/** State class named by ERegistrationChannel.StrettoTunnel; the tunnel channel reports SIP states. */
public enum EStrettoTunnelRegistrationState {
}
