/*
 * Callbacks for one call's feature: the feature finished, or the call ended.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;

public interface CallFeatureListener {
    void featureCompleted(CallFeatureEvent event);

    void callTerminated(CallFeatureEvent event);
}
