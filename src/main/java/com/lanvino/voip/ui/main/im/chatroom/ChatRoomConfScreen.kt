package com.lanvino.voip.ui.main.im.chatroom

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * The callback receives the whole text after every edit; a null Editable becomes the string
 * "null".
 */
fun EditText.afterChange(cb: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) { cb.invoke(s.toString()) }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {  }
    })
}
