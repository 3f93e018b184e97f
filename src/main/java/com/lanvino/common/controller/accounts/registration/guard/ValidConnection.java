/*
 * A parameter that is not an EventWrapperParam, or one without a network, passes, which lets SDK
 * status events through. NONE blocks; MOBILE passes only if allow3g was true at construction; any
 * other type passes. Example: MOBILE with allow3g false gives false.
 */
package com.lanvino.common.controller.accounts.registration.guard;

import com.lanvino.common.controller.accounts.registration.param.EventWrapperParam;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.statecharts.Guard;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/** A login passes only with a network, and on mobile data only when 3G calls are allowed. */
public class ValidConnection implements Guard {
	/**
	 * Final, so a change of the 3G setting needs a new guard.
	 */
	private final boolean mAllow3g;

	public ValidConnection(boolean allow3g) {
		mAllow3g = allow3g;
	}

	@Override
	public boolean check(Metadata data, Parameter param) {
		if (!(param instanceof EventWrapperParam) || ((EventWrapperParam) param).getNetworkType() == null) {
			return true;
		}
		INetworkObserver.ENetworkType type = ((EventWrapperParam) param).getNetworkType();
		if (type == INetworkObserver.ENetworkType.NONE) {
			return false;
		}
		return type != INetworkObserver.ENetworkType.MOBILE || mAllow3g;
	}
}
