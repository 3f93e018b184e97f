package com.lanvino.common.uireusable.datatypes;

import com.seraphim.chips.ChipEntry;

/** A list item that can also stand as a chip in a picker. */
public interface IdentifiableChipEntry extends IdentifiableDataItem, ChipEntry {
}
