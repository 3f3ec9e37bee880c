/*
 * Base of the line protocol's messages, carrying only the type string that ParserManager
 * dispatches on.
 */
package com.ai.ipu.push.server.define.prot;

/**
 * 消息基类，按type区分消息类型
 */
public abstract class AbstractMessage {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
