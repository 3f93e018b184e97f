package com.lanvino.common.uireusable.datatypes;

import android.os.Bundle;

/** Marks an item that may be handed over between screens. */
public interface IBundable {
    /** The extras that open this item's details screen. */
    Bundle toBundle();
}
