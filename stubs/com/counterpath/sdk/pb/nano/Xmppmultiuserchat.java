/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the nano (field-style) group chat messages. */
package com.counterpath.sdk.pb.nano;

public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {
    }

    public static class RoomBookmark {
        public boolean autojoin;
        public String jid = "";
        public String name = "";
        public String nickname = "";
        public String password = "";
    }
}
