/*
 * Declares the operations a call log controller offers to the rest of the app: reading entries by
 * list position or by id, counting missed calls, marking entries read, creating, updating and
 * deleting entries, and matching entries to contacts. It also covers formatting an entry's number,
 * choosing a list filter and scheduling call reminders. Most update methods return an int.
 */
package com.lanvino.common.controller.commlog;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.local.Contact;

import java.util.ArrayList;
import java.util.List;

public interface ICommLogCtrlEvents {

    CallLogApi getApi();

    /**
     * Returns the XMPP buddies that match the given entry, in the same list type that
     * updateXMPPBuddies takes.
     */
    ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject newData);

    List<GenbandFriendDataObject> checkGenbandOnly(CallLogDataObject newData);

    int markRead(int position);

    int markAllRead();

    void deleteAllLog();

    void createNewLog(ICommLog commLog);

    void removeContactTypeForNumber(String number);

    void deleteCallLogByStatus(int number);

    void deleteLog(int itemID, String location, int logType);

    /**
     * @param acc      currently active account
     * @param nNumber  selected contact's phone number
     */
    CommLog generateCallLog(Account acc, String nNumber);

    /**
     * Deprecated together with getCommLogDataObject; the pair stores and returns one data object
     * instead of looking an entry up by position or id.
     */
    @Deprecated
    void setCommLogDataObject(CallLogDataObject dto);

    @Deprecated
    CallLogDataObject getCommLogDataObject();

    /**
     * Position indexes the current list, while itemID is the entry's own id;
     * getCommLogItemPositionByID maps the second to the first.
     */
    CallLogDataObject getCommLogItem(int position);

    CallLogDataObject getCommLogItemById(int itemID);

    int getCommLogItemPositionByID(int itemID);

    int getMissedCallCount();

    int getListSize();

    CallLogDataObject getLastMissedCall();

    CallLogDataObject getLastDialedItem();

    List<CallLogDataObject> getAllCallLogs();

    int updateXMPPBuddies(ArrayList<XmppBuddy> xmppBuddies, CallLogDataObject newData);

    int updateGenband(List<GenbandFriendDataObject> genBandFriends, CallLogDataObject newData);

    int updateContactIdByPhoneNameAndNumber(String phoneName, String phoneNumber, @NonNull String contactId);

    int updateCommLog(String phoneNumber, String number);

    int updateContactIdByPhoneNumber(String phoneNumber, @NonNull String contactId);

    int updateContactNameById(String phoneName, @NonNull String contactId);

    int updateCallLogNameByPhoneNumber(String callLogStatus, String phoneNAme);

    void reloadCommLogData();

    void refreshCallList();

    void addContactTypeForNumber(String number, Contact.Type contactType);

    /**
     * These four formatters differ on two axes: whether the number is sanitized, and whether its
     * domain is kept or stripped.
     */
    String getNumberWithoutDomain(CallLogDataObject callLogDataObject);

    String getNumberWithDomain(CallLogDataObject newData);

    String getSanitizedNumberWithoutDomain(CallLogDataObject callLogDataObject);

    String getSanitizedNumberWithDomain(CallLogDataObject newData);

    int updateGenericList(CallLogDataObject newData);

    /**
     * The filter set here is the value getCallLogFilterType returns.
     */
    void setCallLogFilterType(LocalCallLogController.ECallLogFilterType filterType);

    LocalCallLogController.ECallLogFilterType getCallLogFilterType();

    int updateNumberTypeByNumberAndName(String sanitizedNumber, String phoneName, String callLogStatus);

    int updateNumberType(String phoneNumber, @NonNull String type);

    boolean deleteRecordingFile(int callLogId, String filename);

    /**
     * The reminder time is given both as a string and as milliseconds since the epoch; the three
     * string arguments must not be null.
     */
    void scheduleCallReminder(@NonNull String reminderId, @NonNull String reminderTime, @NonNull String phoneNumber,
                              @Size(min = 1000) long millisSinceEpoch);
}
