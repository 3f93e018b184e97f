/** Stand-in for the chips library (com.seraphim.chips, not served): hears chips added/deleted, typing and IME actions. */
package com.seraphim.chips;

import android.widget.TextView;

public interface ChipsListener<T extends ChipEntry> extends TextView.OnEditorActionListener {

	void onChipAdded(Chip<T> chip);

	void onChipDeleted(Chip<T> chip);

	void onTextChanged(CharSequence text);
}
