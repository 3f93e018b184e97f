/** Stand-in for the chips library (com.seraphim.chips, not served): the value a chip stands for. */
package com.seraphim.chips;

public interface ChipEntry {

	/** Text shown on the chip. */
	String getDisplayName();
}
