/*
 * Shared click handler that dismisses the clicked dialog, whatever button.
 */
package com.lanvino.voip.ui.main.im

import android.content.DialogInterface

object DismissClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, action: Int) {
        dialog!!.dismiss()
    }
}
