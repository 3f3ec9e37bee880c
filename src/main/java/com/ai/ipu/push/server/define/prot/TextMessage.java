/*
 * Text message of the line protocol; it adds the sender field, filled from the JSON sender
 * property.
 */
package com.ai.ipu.push.server.define.prot;

/**
 * 文本消息
 */
public class TextMessage extends AbstractMessage {

    // 发送者
    private String sender;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
