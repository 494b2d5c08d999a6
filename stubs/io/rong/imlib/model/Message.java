/*
 * Stand-in for the RongCloud IM SDK (served by no registry here): a message, with only the members
 * that the module calls.
 */
package io.rong.imlib.model;

public class Message {

    private final String senderUserId;
    private final String targetId;
    private final MessageContent content;

    /** targetId: the other side of the conversation; in a private one received, the sender. */
    public Message(String senderUserId, String targetId, MessageContent content) {
        this.senderUserId = senderUserId;
        this.targetId = targetId;
        this.content = content;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getContent() {
        return content;
    }
}
