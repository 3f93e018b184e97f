/*
 * Callbacks for a telephony feature run on one call: success, failure, or progress along the way.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;

public interface TelephonyFeatureListener {
    void executionSuccess(TelephonyFeatureEvent event);

    void executionFailure(TelephonyFeatureEvent event);

    void executionProgress(TelephonyFeatureEvent event);
}
