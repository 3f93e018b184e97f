package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.VoiceMail;

/** Observer of message-waiting (voicemail) notifications of SIP accounts. */
public interface IMwiObserver {
    void onMwiChange(VoiceMail voiceMail);
}
