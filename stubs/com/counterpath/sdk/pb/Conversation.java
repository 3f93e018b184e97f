/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): conversation messages. */
package com.counterpath.sdk.pb;

public final class Conversation {
    private Conversation() {
    }

    public static class ConversationSettings {
        private int mNatTraversalMode;
        private int mNatTraversalServerSource;
        private String mNatTraversalServer = "";

        public int getNatTraversalMode() { return mNatTraversalMode; }
        public ConversationSettings setNatTraversalMode(int v) { mNatTraversalMode = v; return this; }
        public int getNatTraversalServerSource() { return mNatTraversalServerSource; }
        public ConversationSettings setNatTraversalServerSource(int v) { mNatTraversalServerSource = v; return this; }
        public String getNatTraversalServer() { return mNatTraversalServer; }
        public ConversationSettings setNatTraversalServer(String v) { mNatTraversalServer = v == null ? "" : v; return this; }
    }
}
