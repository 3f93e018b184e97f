/*
 * Splits the text of a MultiAutoCompleteTextView into space-separated tokens, so the word under
 * the cursor, such as "@jo", is what gets completed. After a completion is chosen, a space is
 * appended and any spans on the chosen text are kept.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

/**
Mentions tokenizer with spaces as token separators used for chat rooms.
 */
class ChatRoomMentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor

        while (i > 0 && text[i - 1] != ' ') {
            i--;
        }

        while (i < cursor && text[i] == ' ') {
            i++;
        }

        return i;
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var i = cursor;
        val len = text.length;

        while (i < len) {
            if (text[i] == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;

    }

    override fun terminateToken(text: CharSequence): CharSequence {
        return if (text is Spanned) {
            val sp = SpannableString(text.toString() + " ")
            TextUtils.copySpansFrom(
                text, 0, text.length,
                Any::class.java, sp, 0
            )
            sp
        } else {
            text.toString() + " "
        }
    }
}
