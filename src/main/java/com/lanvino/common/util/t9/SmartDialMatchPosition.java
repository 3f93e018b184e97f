package com.lanvino.common.util.t9;

/**
 * Matched range [start, end) in a name or number.
 */
public class SmartDialMatchPosition {

	public final int start;
	public final int end;

	public SmartDialMatchPosition(int start, int end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return "[" + start + "," + end + ")";
	}
}
