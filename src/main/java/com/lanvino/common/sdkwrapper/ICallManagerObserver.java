package com.lanvino.common.sdkwrapper;

/**
 * Told when the media of a call changes.
 */
public interface ICallManagerObserver {
    enum EMediaType {
        Audio,
        Video
    }

    void onMediaStatusUpdated(int callId, EMediaType mediaType);
}
