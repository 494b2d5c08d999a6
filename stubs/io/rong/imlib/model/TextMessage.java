/*
 * Stand-in for the RongCloud IM SDK (served by no registry here): a text message's content.
 */
package io.rong.imlib.model;

public class TextMessage extends MessageContent {

    private final String content;

    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
