/*
 * Converts server-side directory and call log objects into the app's own contact and call log data
 * objects. Each public toDataObjects overload walks one source container and builds a fresh list,
 * passing each entry to a private toDataObject overload. The call log variants tag each entry with
 * the type of list it came from. The private helpers turn string ids, timestamps and durations
 * into numbers and turn nulls into empty strings.
 */
package com.lanvino.common.util.broadworks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.contacts.bw.BWContactDataObject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state; every method is static.
 */
public class BroadWorksObjectConversion {
    private final static String TAG = "BroadWorksObjectConversion";

    // call types: 1 = placed, 0 = received, 2 = missed
    public static ArrayList<CallLogDataObject> toDataObjects(@NonNull CallLogs callLogs) {
        // Entries are appended placed first, then received, then missed, so the result is grouped
        // by type rather than sorted by time.
        ArrayList<CallLogDataObject> dataObjects = new ArrayList<>();

        for (CallLogsEntry entry : callLogs.getPlaced()) {
            dataObjects.add(toDataObject(entry, 1));
        }

        for (CallLogsEntry entry : callLogs.getReceived()) {
            dataObjects.add(toDataObject(entry, 0));
        }

        for (CallLogsEntry entry : callLogs.getMissed()) {
            dataObjects.add(toDataObject(entry, 2));
        }

        return dataObjects;
    }
    /**
     * Uses the same grouping as the plain call log overload, but ids are parsed as hex and
     * durations are filled in.
     */
    public static ArrayList<CallLogDataObject> toDataObjects(@NonNull EnhancedCallLogs enhancedCallLogs) {
        ArrayList<CallLogDataObject> dataObjects = new ArrayList<>();

        for (EnhancedCallLogsEntry entry : enhancedCallLogs.getPlaced()) {
            dataObjects.add(toDataObject(entry, 1));
        }

        for (EnhancedCallLogsEntry entry : enhancedCallLogs.getReceived()) {
            dataObjects.add(toDataObject(entry, 0));
        }

        for (EnhancedCallLogsEntry entry : enhancedCallLogs.getMissed()) {
            dataObjects.add(toDataObject(entry, 2));
        }

        return dataObjects;
    }

    /**
     * Plain entries carry no duration, so -1 is passed in its place. The external entry id keeps
     * the raw string id, because the int id may be shortened or random.
     */
    private static CallLogDataObject toDataObject(CallLogsEntry entry, int type) {
        CallLogDataObject dataObject = new CallLogDataObject(
                convertCallLogIdFromStringToInt(entry.getCallLogId(), false),
                nonNullString(entry.getPhoneNumber()), "", nonNullString(entry.getName()), "", "",
                convertTimeFromStringToMillis(entry.getTime()), 3, type, 4, -1, "", "", "", "", "", "", "");

        dataObject.setExternalEntryId(entry.getCallLogId());
        return dataObject;
    }

    private static CallLogDataObject toDataObject(EnhancedCallLogsEntry entry, int type) {
        String phoneNumber;
        String name;
        // For placed calls (type 1) the other party is the connected number and name. For received
        // and missed calls it is the calling presentation number and name.
        if (type == 1) {
            phoneNumber = entry.getConnectedNumber();
            name = entry.getConnectedName();
        } else {
            phoneNumber = entry.getCallingPresentationNumber();
            name = entry.getCallingPresentationName();
        }

        CallLogDataObject dataObject = new CallLogDataObject(
                convertCallLogIdFromStringToInt(entry.getCallLogId(), true),
                nonNullString(phoneNumber), "", nonNullString(name), "", "",
                convertTimeFromStringToMillis(entry.getTime()), 3, type, 4, getDurationInSeconds(entry), "", "", "", "", "", "", "");

        dataObject.setExternalEntryId(entry.getCallLogId());
        return dataObject;
    }

    /**
     * Expects timestamps with milliseconds and a numeric zone offset, such as a value ending in
     * .123+0100. Anything unparseable, including null, is logged and becomes 0.
     */
    private static long convertTimeFromStringToMillis(String timeString) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(timeString).getTime();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return 0;
        }
    }

    // In enhanced call log entry id is represented as hex number thus isHex flag
    private static int convertCallLogIdFromStringToInt(String callLogIdString, boolean isHex) {
        int id = 0;

        // A null or empty id gets a random value from 100000 to 199999, so such entries are not
        // given a stable id across conversions.
        if (TextUtils.isEmpty(callLogIdString)) {
            // make id a random number
            Random r = new Random();
            id = 100000 + r.nextInt(100000);
        } else {
            if (isHex) {
                // Hex ids are turned into decimal text, for example "1f" becomes "31". An invalid
                // hex string throws NumberFormatException out of this method.
                callLogIdString = new BigInteger(callLogIdString, 16).toString();
            } else {
                // Plain ids keep only the part before the first colon, so "12345:678" gives 12345.
                // An id that starts with a colon becomes empty and leaves id at 0.
                if (callLogIdString.contains(":")) {
                    callLogIdString = callLogIdString.substring(0, callLogIdString.indexOf(":"));
                }
            }

            if (!TextUtils.isEmpty(callLogIdString)) {
                // keep only the last 9 digits so the value fits in an int
                if (callLogIdString.length() > 9) {
                    // For example, "12345678901" becomes "345678901", and nine digits always stay
                    // below Integer.MAX_VALUE.
                    callLogIdString = callLogIdString.substring(callLogIdString.length() - 9, callLogIdString.length());
                }
                // Non-digit characters left in a plain id make Integer.valueOf throw
                // NumberFormatException, which is not caught here.
                id = Integer.valueOf(callLogIdString);
            }
        }

        return id;
    }

    /**
     * Returns 0 when there is no answer time. Otherwise it returns the whole seconds between the
     * answer and release times given in milliseconds, so 1000 and 61000 give 60. It returns -1 if
     * either time is not a number.
     */
    private static int getDurationInSeconds(EnhancedCallLogsEntry entry) {
        if (TextUtils.isEmpty(entry.getAnswerTime())) {
            return 0;
        }

        int duration = -1;
        try {
            long startTime = Long.valueOf(entry.getAnswerTime());
            long endTime = Long.valueOf(entry.getReleaseTime());
            duration = (int) TimeUnit.MILLISECONDS.toSeconds(endTime - startTime);
        } catch (NumberFormatException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return duration;
    }

    /**
     * Builds one contact per entry of the enterprise directory, in iterator order.
     */
    public static ArrayList<BWContactDataObject> toDataObjects(@NonNull Enterprise enterprise) {
        ArrayList<BWContactDataObject> dataObjects = new ArrayList<>();
        Iterator<DirectoryDetails> directoryDetailsIterator = enterprise.getEnterpriseDirectory().iterateDirectoryDetails();

        while (directoryDetailsIterator.hasNext()) {
            dataObjects.add(toDataObject(directoryDetailsIterator.next()));
        }

        return dataObjects;
    }

    /**
     * Every field passes through nonNullString, so missing directory values become empty strings.
     */
    private static BWContactDataObject toDataObject(@NonNull DirectoryDetails directoryDetails) {
        return new BWContactDataObject(nonNullString(directoryDetails.getUserId()), nonNullString(directoryDetails.getFirstName()),
                nonNullString(directoryDetails.getLastName()), nonNullString(directoryDetails.getNumber()),
                nonNullString(directoryDetails.getExtension()), nonNullString(directoryDetails.getImpId()),
                nonNullString(directoryDetails.getBridgeId()), nonNullString(directoryDetails.getRoomId()),
                nonNullString(directoryDetails.getEmail()), nonNullString(directoryDetails.getZip()),
                nonNullString(directoryDetails.getLocation()), nonNullString(directoryDetails.getMobileNumber()));
    }

    @NonNull
    private static String nonNullString(@Nullable String input) {
        return input == null ? "" : input;
    }
}
