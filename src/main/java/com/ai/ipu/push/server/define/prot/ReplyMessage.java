/*
 * Reply message of the line protocol, holding a code, an account and content.
 */
package com.ai.ipu.push.server.define.prot;

import com.ai.ipu.push.server.util.PushConstant;
import com.alibaba.fastjson.JSON;

/**
 * 回复消息，toString为JSON文本
 */
public class ReplyMessage extends AbstractMessage {

    private String code;

    private String account;

    private String content;

    /**
     * Every reply is typed as a reply from construction, so callers set only the other fields.
     */
    public ReplyMessage() {
        setType(PushConstant.TYPE_REPLY);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // fastjson serializes the getters, type included, into one JSON object; by default null
        // fields are left out, so an unset content never appears.
        return JSON.toJSONString(this);
    }
}
