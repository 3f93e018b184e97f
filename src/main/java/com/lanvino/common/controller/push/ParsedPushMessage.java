/*
 * Turns an incoming push payload, given as an Android Bundle or a Firebase RemoteMessage, into
 * public fields plus a nested PushMessageData, and writes it back out as a Bundle or a Parcel.
 * parseFromRemoteMessage copies the string map into a Bundle and hands it to parseFromBundle. That
 * method either reads plain-English text stored under one of several fixed keys, through
 * parseEnglishPushMessage, or reads structured fields from a nested data bundle or from the top
 * level. getType maps the event string that either path sets to a TYPE constant. The Parcel
 * constructors must read fields in the order writeToParcel writes them.
 */
package com.lanvino.common.controller.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Map;

/**
 * Parses push message from bundle and provides accessible fields
 */
public final class ParsedPushMessage implements Parcelable {

    /**
     * These are the values getType returns; TYPE_UNKNOWN covers every event string that getType
     * does not list.
     */
    public static final int TYPE_LEGACY_INVITE = 0;
    public static final int TYPE_PUBLIC_PUSH_INVITE = 1;
    public static final int TYPE_NOTIFY = 2;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_MISSED = 4;
    public static final int TYPE_SERVICE_ERROR = 5;
    public static final int TYPE_KEEP_ALIVE = 6;
    public static final int TYPE_PUBLIC_PUSH_TEST = 7;
    public static final int TYPE_UNKNOWN = -1;

    /**
     * A source-only annotation that lets lint check that an int used as a push type is one of
     * these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_LEGACY_INVITE, TYPE_PUBLIC_PUSH_INVITE, TYPE_NOTIFY, TYPE_MESSAGE, TYPE_MISSED,
            TYPE_SERVICE_ERROR, TYPE_KEEP_ALIVE, TYPE_PUBLIC_PUSH_TEST, TYPE_UNKNOWN})
    public @interface PushMessageType {
    }

    /**
     * Null after create() or the no-argument constructor until a parse path sets it, so getCaller,
     * getCallee and toBundle each check for null.
     */
    public PushMessageData data;
    public String event = "";
    public String accountUUID = "";
    public String priority = "";
    /**
     * The Jackson names match the Bundle keys parseFromBundle reads for these two fields.
     */
    @JsonProperty("registration_ids")
    public String[] registrationIds;
    @JsonProperty("time_to_live")
    public int timeToLive;
    public String tunnelURL = "";

    public String cpcData = "";

    @NonNull
    public static ParsedPushMessage create() {
        return new ParsedPushMessage();
    }

    /**
     * A null bundle yields the defaults of create(): data stays null and the strings stay empty,
     * so getType gives TYPE_UNKNOWN and isHighPriority gives false.
     */
    @NonNull
    public static ParsedPushMessage parseFromBundle(@Nullable Bundle pushBundler) {
        if (pushBundler == null) {
            return create();
        }

        ParsedPushMessage message = new ParsedPushMessage();

        message.event = pushBundler.getString("event", "");
        message.accountUUID = pushBundler.getString("accountUUID", "");
        message.priority = pushBundler.getString("priority", "high"); // Normal behaviour is 'high'
        message.registrationIds = pushBundler.getStringArray("registration_ids");
        message.tunnelURL = pushBundler.getString("tunnelURL", "");
        message.cpcData = pushBundler.getString("cpc", "");
        // Have to try int and string types because of safety
        String intString = pushBundler.getString("time_to_live", "");
        int timeToLive;
        try {
            timeToLive = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            timeToLive = 0;
        }
        // A string "300" gives 300. An int 300 stored under the key makes getString return its
        // empty default, parseInt fails, and getInt reads 300. A string "0" or unparsable text
        // ends at getInt, which gives 0 for a string-typed value.
        message.timeToLive = (timeToLive == 0)
                ? pushBundler.getInt("time_to_live", 0)
                : timeToLive;

        // The first of these keys present in the bundle, in array order, selects the English text
        // path; if none is present, the structured path runs.
        final String[] supportedKeys = {"Incoming call", "Call", "Missed call", "Missed Call", "Notify", "Message", "IM"};

        String key = "";
        for (String supportedKey : supportedKeys) {
            if (pushBundler.containsKey(supportedKey)) {
                key = supportedKey;
                break;
            }
        }

        if (!TextUtils.isEmpty(key)) {
            // On this path only event and data.caller come from the text, plus contents and
            // contentType for messages; every other data field keeps its empty default.
            parseEnglishPushMessage(String.valueOf(pushBundler.getString(key, "Unknown")), message);
        } else {
            Bundle contentBundle = pushBundler.getBundle("data");
            // Structured fields are read from a nested bundle under data when there is one,
            // otherwise from the top level, matching the two layouts that toBundle writes.
            Bundle data = (null != contentBundle) ? contentBundle : pushBundler;

            PushMessageData messageData = PushMessageData.create();

            messageData.newMessageCount = data.getString("newMessageCount", "0");
            messageData.oldMessageCount = data.getString("oldMessageCount", "0");

            // messageId takes precedence over id, and messageContent over contents below. toBundle
            // writes only id and contents, so a message passed back through toBundle still lands
            // in the fallback keys.
            String sessionIdKey = data.getString("messageId", "");
            if (TextUtils.isEmpty(sessionIdKey)) {
                messageData.sessionId = data.getString("id", "");
            } else {
                messageData.sessionId = sessionIdKey;
            }

            messageData.caller = data.getString("caller", "");
            // fromUser is used only when caller is absent or empty.
            if (TextUtils.isEmpty(messageData.caller)) {
                messageData.caller = data.getString("fromUser", "");
            }
            messageData.callee = data.getString("callee", "");

            // contentType falls back to text/plain, unlike the empty defaults of the other fields.
            messageData.contentType = data.getString("contentType", "text/plain");

            String contentsKey = data.getString("messageContent", "");
            if (TextUtils.isEmpty(contentsKey)) {
                messageData.contents = data.getString("contents", "");
            } else {
                messageData.contents = contentsKey;
            }

            messageData.sendTime = data.getString("sendTime", "");
            messageData.errorCode = data.getString("errorCode", "");
            messageData.errorText = data.getString("errorText", "");
            messageData.servingClusterUrl = data.getString("servingClusterURL", "");
            messageData.messageType = data.getString("messageType", "");
            messageData.testPushId = data.getString("testPushID", "");

            message.data = messageData;
        }

        return message;
    }

    @NonNull
    public static ParsedPushMessage parseFromRemoteMessage(@Nullable RemoteMessage remoteMessage) {
        // A null message or a null data map yields the empty message from create().
        if ((null == remoteMessage) || (null == remoteMessage.getData())) {
            return create();
        }

        Map<String, String> data = remoteMessage.getData();
        // Every entry is stored as a String, so on this path time_to_live is always read through
        // the string branch of parseFromBundle.
        Bundle result = new Bundle(data.size());

        for (Map.Entry<String, String> entry : data.entrySet()) {
            result.putString(entry.getKey(), entry.getValue());
        }

        return parseFromBundle(result);
    }

    /**
     * Sets event from the prefix that the text contains and splits the rest into caller and
     * contents, using ')' as the split point when the rest has parentheses and the first space
     * otherwise. With no known prefix, event becomes Unknown and the whole trimmed text becomes
     * the caller.
     */
    private static void parseEnglishPushMessage(@NonNull String messageString,
                                                @NonNull ParsedPushMessage message) {

        // Each row holds two prefixes and the event they set. Rows are checked in order without
        // stopping, so the last matching row wins: "Missed Call from Bob" also contains "Call
        // from" and first matches the invite row, then the missed row overrides it and strips the
        // original text again, leaving "Bob ".
        final String[][] supportedMessageParts = {
                {"Incoming call from", "Call from", "gcmInvite"},
                {"Incoming message from", "IM from", "gcmMessage"},
                {"Incoming notify from", "Notify from", "gcmNotify"},
                {"Missed call from", "Missed Call from", "gcmMissed"},
        };

        String filteredString = messageString;

        String messageType = "Unknown";
        for (String[] supportedMessagePart : supportedMessageParts) {
            if (messageString.contains(supportedMessagePart[0])
                    || messageString.contains(supportedMessagePart[1])) {
                messageType = supportedMessagePart[2];
                // The appended space makes sure the space delimiter below is found even when
                // nothing follows the name.
                filteredString = messageString.replace(supportedMessagePart[0], "")
                        .replace(supportedMessagePart[1], "").trim() + ' ';
            }
        }

        // Example: "Incoming message from Alice (1234) Hello" filters to "Alice (1234) Hello ".
        // ')' is the delimiter, so contents is "Hello", and removing that from the filtered text
        // leaves the caller "Alice (1234)".
        int fromContentDelimiter =
                (filteredString.contains("(") && filteredString.contains(")")) ? ')' : ' ';
        // When no row matched, filteredString still equals the original text, so contents stays
        // empty.
        String contents = filteredString.equals(messageString) ? ""
                : filteredString.substring(filteredString.indexOf(fromContentDelimiter) + 1).trim();

        String caller = filteredString.replace(contents, "").trim();

        // Keeps an existing data object if there is one; parseFromBundle calls this before it sets
        // any.
        message.data = (null != message.data) ? message.data : PushMessageData.create();

        message.event = messageType;

        message.data.caller = caller;
        // Only gcmMessage keeps the trailing text as content; for calls, notifies and missed calls
        // it is dropped.
        if (messageType.equals("gcmMessage")) {
            message.data.contents = contents;
            message.data.contentType = "text/plain";
        }
    }

    /**
     * Writes the top-level fields and a full data bundle, using an empty PushMessageData when data
     * is null. With flatten set, the data keys are merged into the top level; otherwise they are
     * nested under data. parseFromBundle reads either layout, but only when none of its English
     * text keys is present.
     */
    @NonNull
    public Bundle toBundle(boolean flatten) {
        Bundle result = new Bundle();

        result.putString("event", this.event);
        result.putString("accountUUID", this.accountUUID);
        result.putString("priority", this.priority);
        result.putStringArray("registration_ids", this.registrationIds);
        // time_to_live is written as an int, which parseFromBundle reads through its getInt
        // fallback.
        result.putInt("time_to_live", this.timeToLive);
        result.putString("tunnelURL", this.tunnelURL);
        result.putString("cpc", this.cpcData);

        Bundle messageBundle = new Bundle();
        PushMessageData messageData = (null != this.data) ? this.data : PushMessageData.create();

        messageBundle.putString("newMessageCount", messageData.newMessageCount);
        messageBundle.putString("oldMessageCount", messageData.oldMessageCount);
        messageBundle.putString("id", messageData.sessionId);
        messageBundle.putString("caller", messageData.caller);
        messageBundle.putString("callee", messageData.callee);
        messageBundle.putString("contentType", messageData.contentType);
        messageBundle.putString("contents", messageData.contents);
        messageBundle.putString("sendTime", messageData.sendTime);
        messageBundle.putString("errorCode", messageData.errorCode);
        messageBundle.putString("errorText", messageData.errorText);
        messageBundle.putString("servingClusterURL", messageData.servingClusterUrl);
        messageBundle.putString("messageType", messageData.messageType);
        messageBundle.putString("testPushID", messageData.testPushId);

        if (flatten) {
            result.putAll(messageBundle);
        } else {
            result.putBundle("data", messageBundle);
        }

        return result;
    }

    /**
     * Gives Unknown when data is null or the caller is null or empty; getCallee applies the same
     * rule to the callee.
     */
    @NonNull
    public String getCaller() {
        return ((null != this.data) && (!TextUtils.isEmpty(this.data.caller))) ? String.valueOf(this.data.caller) : "Unknown";
    }

    @NonNull
    public String getCallee() {
        return ((null != this.data) && (!TextUtils.isEmpty(this.data.callee))) ? this.data.callee : "Unknown";
    }

    /**
     * The match ignores case, so HIGH counts too, while a null or empty priority does not.
     */
    public boolean isHighPriority() {
        return "high".equalsIgnoreCase(this.priority);
    }

    /**
     * String.valueOf turns a null event, which an unparceled message can carry, into "null", so
     * the switch reaches default instead of throwing. The gcm names are the events that
     * parseEnglishPushMessage sets.
     */
    public @PushMessageType int getType() {
        switch (String.valueOf(this.event)) {
            case "gcmInvite":
                return ParsedPushMessage.TYPE_LEGACY_INVITE;
            case "tunnelInvite":
                return ParsedPushMessage.TYPE_PUBLIC_PUSH_INVITE;
            case "gcmMissed":
            case "tunnelMissed":
                return ParsedPushMessage.TYPE_MISSED;
            case "gcmNotify":
            case "tunnelNotify":
                return ParsedPushMessage.TYPE_NOTIFY;
            case "gcmMessage":
            case "xmppIm":
            case "tunnelMessage":
                return ParsedPushMessage.TYPE_MESSAGE;
            case "serviceError":
                return ParsedPushMessage.TYPE_SERVICE_ERROR;
            case "pushKeepAlive":
                return ParsedPushMessage.TYPE_KEEP_ALIVE;
            case "tunnelTest":
                return ParsedPushMessage.TYPE_PUBLIC_PUSH_TEST;
            default: //fall out
        }
        return ParsedPushMessage.TYPE_UNKNOWN;
    }

    @Override
    public String toString() {
        return "ParsedPushMessage{" +
                "data=" + data +
                ", event='" + event + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                ", priority='" + priority + '\'' +
                ", registrationIds=" + Arrays.toString(registrationIds) +
                ", timeToLive=" + timeToLive +
                ", tunnelURL='" + tunnelURL + '\'' +
                ", cpcData='" + cpcData + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This write order is the contract with the Parcel constructor, so a new field must go at
        // the same position in both.
        dest.writeParcelable(this.data, flags);
        dest.writeString(this.event);
        dest.writeString(this.accountUUID);
        dest.writeString(this.priority);
        dest.writeStringArray(this.registrationIds);
        dest.writeInt(this.timeToLive);
        dest.writeString(this.tunnelURL);
        dest.writeString(this.cpcData);
    }

    public static final Creator<ParsedPushMessage> CREATOR = new Creator<ParsedPushMessage>() {
        @Override
        public ParsedPushMessage createFromParcel(@NonNull Parcel source) {
            return new ParsedPushMessage(source);
        }

        @Override
        public ParsedPushMessage[] newArray(int size) {
            return new ParsedPushMessage[size];
        }
    };

    public ParsedPushMessage() {
        // nothing to create
    }

    public ParsedPushMessage(@NonNull Parcel source) {
        // data is read with the class loader of PushMessageData and comes back null when null was
        // written.
        this.data = source.readParcelable(PushMessageData.class.getClassLoader());
        this.event = source.readString();
        this.accountUUID = source.readString();
        this.priority = source.readString();
        this.registrationIds = source.createStringArray();
        this.timeToLive = source.readInt();
        this.tunnelURL = source.readString();
        this.cpcData = source.readString();
    }

    /**
     * Holds the data part of a push with every value kept as the string it arrived as; the message
     * counts are parsed only when asked for.
     */
    public static final class PushMessageData implements Parcelable {

        public String newMessageCount = "";
        public String oldMessageCount = "";

        // Jackson maps this field to "id"
        @JsonProperty("id")
        public String sessionId = "";

        public String caller = "";
        public String callee = "";
        public String contentType = "";
        public String contents = "";
        public String sendTime = "";
        public String errorCode = "";
        public String errorText = "";
        public String servingClusterUrl = "";
        public String messageType = "";
        public String testPushId = "";

        @NonNull
        public static PushMessageData create() {
            return new PushMessageData();
        }

        /**
         * Returns 0 for a count that is null, empty or not a decimal int: "12" gives 12 and "abc"
         * gives 0. getOldMessages follows the same rule.
         */
        public int getNewMessages() {
            try {
                return Integer.parseInt(this.newMessageCount);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }

        public int getOldMessages() {
            try {
                return Integer.parseInt(this.oldMessageCount);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }

        @Override
        public String toString() {
            return "PushMessageData{" +
                    "newMessageCount='" + newMessageCount + '\'' +
                    ", oldMessageCount='" + oldMessageCount + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", caller='" + caller + '\'' +
                    ", callee='" + callee + '\'' +
                    ", contentType='" + contentType + '\'' +
                    ", contents='" + contents + '\'' +
                    ", sendTime='" + sendTime + '\'' +
                    ", errorCode='" + errorCode + '\'' +
                    ", errorText='" + errorText + '\'' +
                    ", servingClusterUrl='" + servingClusterUrl + '\'' +
                    ", testPushID='" + testPushId + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // This order must match the field reads in the Parcel constructor below, one for one.
            dest.writeString(this.newMessageCount);
            dest.writeString(this.oldMessageCount);
            dest.writeString(this.sessionId);
            dest.writeString(this.caller);
            dest.writeString(this.callee);
            dest.writeString(this.contentType);
            dest.writeString(this.contents);
            dest.writeString(this.sendTime);
            dest.writeString(this.errorCode);
            dest.writeString(this.errorText);
            dest.writeString(this.servingClusterUrl);
            dest.writeString(this.messageType);
            dest.writeString(this.testPushId);
        }

        public static final Creator<PushMessageData> CREATOR = new Creator<PushMessageData>() {
            @Override
            public PushMessageData createFromParcel(@NonNull Parcel source) {
                return new PushMessageData(source);
            }

            @Override
            public PushMessageData[] newArray(int size) {
                return new PushMessageData[size];
            }
        };

        public PushMessageData() {
            // nothing to create
        }

        public PushMessageData(@NonNull Parcel source) {
            this.newMessageCount = source.readString();
            this.oldMessageCount = source.readString();
            this.sessionId = source.readString();
            this.caller = source.readString();
            this.callee = source.readString();
            this.contentType = source.readString();
            this.contents = source.readString();
            this.sendTime = source.readString();
            this.errorCode = source.readString();
            this.errorText = source.readString();
            this.servingClusterUrl = source.readString();
            this.messageType = source.readString();
            this.testPushId = source.readString();
        }
    }
}
