/*
 * Stand-in for the RongCloud call SDK (served by no registry here): one call.
 */
package io.rong.calllib;

import java.util.UUID;

public class RongCallSession {

    final String callId = UUID.randomUUID().toString();
    private final String targetId;
    RongCallCommon.CallMediaType mediaType;
    private final String extra;
    long activeTime;

    RongCallSession(String targetId, RongCallCommon.CallMediaType mediaType, String extra) {
        this.targetId = targetId;
        this.mediaType = mediaType;
        this.extra = extra;
    }

    public String getTargetId() {
        return targetId;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    /** When the call connected, 0 before. */
    public long getActiveTime() {
        return activeTime;
    }

    public String getExtra() {
        return extra;
    }
}
