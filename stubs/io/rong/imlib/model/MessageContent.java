/*
 * Stand-in for the RongCloud IM SDK (served by no registry here): what a message carries.
 */
package io.rong.imlib.model;

public abstract class MessageContent {

    /** The users that the message mentions, as JSON text; null when it mentions none, as here. */
    public String getJsonMentionInfo() {
        return null;
    }
}
