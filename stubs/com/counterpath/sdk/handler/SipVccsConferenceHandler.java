/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): VCCS conference callbacks. */
package com.counterpath.sdk.handler;

public interface SipVccsConferenceHandler {
    class SipVccsConferenceAdapter implements SipVccsConferenceHandler {
    }
}
