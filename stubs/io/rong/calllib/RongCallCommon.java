/*
 * Stand-in for the RongCloud call SDK (served by no registry here): its common types.
 */
package io.rong.calllib;

public class RongCallCommon {

    public enum CallMediaType {
        AUDIO, VIDEO
    }

    /** Why a call ended: a hang-up or a refusal, by this side or by the other. */
    public enum CallDisconnectedReason {
        HANGUP(1), REJECT(2), REMOTE_HANGUP(11), REMOTE_REJECT(12);

        private final int value;

        CallDisconnectedReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallErrorCode {
        NOT_CONNECTED, BUSY
    }
}
