/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the nano (field-style) vCard message. */
package com.counterpath.sdk.pb.nano;

public final class Xmppvcard {
    private Xmppvcard() {
    }

    public static class XmppVCardDetail {
        public String cpsoftphone = "";
    }
}
