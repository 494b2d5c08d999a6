/*
 * Stand-in for the RongCloud IM SDK (served by no registry here): the kinds of conversation.
 */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE
    }
}
