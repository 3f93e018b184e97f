package com.lanvino.common.uireusable.datatypes;

/** Marks an item that may be handed over between screens. */
public interface IBundable {
}
