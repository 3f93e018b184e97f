/** Stand-in for the chips library (com.seraphim.chips, not served): decides whether an entry may become a chip. */
package com.seraphim.chips;

public interface ChipValidator {

	boolean isValid(ChipEntry entry);
}
