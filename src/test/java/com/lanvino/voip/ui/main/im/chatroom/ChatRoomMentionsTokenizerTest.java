/*
 * Checks the chat room mention tokenizer on its own: where it finds the start and end of the word
 * being typed, and how it ends a chosen mention without losing its styling.
 */
package com.lanvino.voip.ui.main.im.chatroom;

import android.app.Application;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.MultiAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRoomMentionsTokenizerTest {

    /** Picking a member in the mention drop-down replaces only the word being typed. */
    @Test
    public void mentionReplacesTheWordUnderTheCursor() {
        MultiAutoCompleteTextView input = new MultiAutoCompleteTextView(RuntimeEnvironment.getApplication());
        ChatRoomMentionsTokenizer tokenizer = new ChatRoomMentionsTokenizer();
        input.setTokenizer(tokenizer);
        input.setText("hi  @bo there");
        CharSequence text = input.getText();

        // In "hi  @bo there" the '@' sits at index 4, so scanning back from cursor 7 stops there
        // and not at the double space before it.
        assertEquals(4, tokenizer.findTokenStart(text, 7));
        // From the '@' at 4 the token runs to the space at index 7, just after "bo".
        assertEquals(7, tokenizer.findTokenEnd(text, 4));
        // From index 9, inside "there", no space follows, so the end is the text's length, 13.
        assertEquals(text.length(), tokenizer.findTokenEnd(text, 9));
        // A completed mention gets one trailing space, so the next word starts apart from it.
        assertEquals("@bob ", tokenizer.terminateToken("@bob").toString());
    }

    @Test
    public void terminatedMentionKeepsItsSpans() {
        SpannableString mention = new SpannableString("@alice");
        // The span covers all six characters of "@alice", so a dropped span would show up in the
        // count below.
        mention.setSpan(new StyleSpan(1), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharSequence done = new ChatRoomMentionsTokenizer().terminateToken(mention);
        assertTrue(done instanceof Spanned);
        // Exactly one style span must survive; the terminated result has to stay Spanned and not
        // become a plain String.
        assertEquals(1, ((Spanned) done).getSpans(0, done.length(), StyleSpan.class).length);
    }
}
