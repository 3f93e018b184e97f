/*
 * Reads the app's managed restrictions to decide whether copy and paste are blocked, and can block
 * them on a text field. readRestrictions always returns a bundle, empty when there is no context,
 * service or restriction set. As a side effect, it records the data-leakage flag that
 * isDataLeakagePolicyEnforced returns. That flag stays false until a check reads the restrictions,
 * and it changes only when another read happens.
 */
package com.lanvino.common.mdm;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Policies that a device-management (MDM) administrator sets through the app's managed
 * restrictions.
 */
public final class MdmUtils {

	static final String KEY_COPY_PASTE_RESTRICTED = "copy_paste_restricted";
	static final String KEY_DATA_LEAKAGE_PREVENTION = "data_leakage_prevention";

	/**
	 * Volatile because it is written by whichever thread runs a check and read by others without
	 * locking.
	 */
	private static volatile boolean sDataLeakagePolicyEnforced;

	private MdmUtils() {
	}

	public static boolean isCopyPasteRestricted(@Nullable Context context) {
		Bundle restrictions = readRestrictions(context);
		// Either key set to true blocks copy and paste. A null context reads an empty bundle, so
		// the answer is false.
		return restrictions.getBoolean(KEY_COPY_PASTE_RESTRICTED, false) || restrictions.getBoolean(KEY_DATA_LEAKAGE_PREVENTION, false);
	}

	/** As last read from the managed restrictions by any MdmUtils check. */
	public static boolean isDataLeakagePolicyEnforced() {
		return sDataLeakagePolicyEnforced;
	}

	/** No text can be selected, copied or pasted in the field any more. */
	public static void blockCopyPasteOnEditText(@NonNull EditText editText) {
		// Without long-click and selection, the user cannot start selecting text. The two
		// callbacks below stop the selection and insertion menus, which could otherwise still
		// offer copy and paste.
		editText.setLongClickable(false);
		editText.setTextIsSelectable(false);
		editText.setCustomSelectionActionModeCallback(new NoActionMode());
		editText.setCustomInsertionActionModeCallback(new NoActionMode());
	}

	@NonNull
	private static Bundle readRestrictions(@Nullable Context context) {
		Bundle restrictions = null;
		if (context != null) {
			RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
			restrictions = rm == null ? null : rm.getApplicationRestrictions();
		}
		if (restrictions == null) {
			restrictions = new Bundle();
		}
		// Overwritten on every read, so a null context or a missing service resets it to false.
		sDataLeakagePolicyEnforced = restrictions.getBoolean(KEY_DATA_LEAKAGE_PREVENTION, false);
		return restrictions;
	}

	/** Refuses to start the selection/insertion action mode. */
	private static final class NoActionMode implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning false here cancels the action mode, so no menu appears.
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
}
