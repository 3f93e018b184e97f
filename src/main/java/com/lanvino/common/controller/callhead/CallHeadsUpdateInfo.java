package com.lanvino.common.controller.callhead;

import java.util.HashSet;
import java.util.Set;

/** The difference between the heads shown and the heads wanted, applied by {@link CallHeadService#update}. */
public class CallHeadsUpdateInfo {
	public final Set<CallHeadData> added = new HashSet<>();
	public final Set<CallHeadData> deleted = new HashSet<>();
	public final Set<CallHeadData> same = new HashSet<>();
	public boolean showHeads;
}
