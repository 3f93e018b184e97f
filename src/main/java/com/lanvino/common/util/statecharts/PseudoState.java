package com.lanvino.common.util.statecharts;

/** A transient state; kind 1 is the start state of its parent. It is left at once on entry. */
public class PseudoState extends State {
	public static final int pseudostate_start = 1;

	private final int mKind;

	public PseudoState(android.content.Context c, String name, Context parent, int kind) throws StatechartException {
		super(name, parent, null, null, null);
		if (kind != pseudostate_start) {
			throw new StatechartException("Unsupported pseudo-state kind " + kind);
		}
		mKind = kind;
	}

	public int getKind() {
		return mKind;
	}
}
