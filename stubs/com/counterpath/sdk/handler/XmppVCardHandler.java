/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): vCard callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppVCard;
import com.counterpath.sdk.pb.Xmppvcard;

public interface XmppVCardHandler {
    void onVCardFetched(XmppVCard vCard, Xmppvcard.XmppVCardEvents.VCardFetchedEvent event);

    void onVCardOperationResult(XmppVCard vCard, Xmppvcard.XmppVCardEvents.VCardOperationResultEvent event);

    void onError(XmppVCard vCard, Xmppvcard.XmppVCardEvents.ErrorEvent event);
}
