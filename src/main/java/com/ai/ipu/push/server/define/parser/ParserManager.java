/*
 * Turns one JSON text line into a typed message by its type field. Register and text types map
 * onto their classes by property name, and any other type yields a bare message that carries only
 * the type.
 */
package com.ai.ipu.push.server.define.parser;

import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.RegisterMessage;
import com.ai.ipu.push.server.define.prot.TextMessage;
import com.ai.ipu.push.server.util.PushConstant;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 按type字段把JSON文本解析成消息
 */
public class ParserManager {

    public static AbstractMessage parse(String msg) {
        JSONObject json = JSON.parseObject(msg);
        String type = json.getString("type");
        // Comparing constant-first means a missing type is null and falls through to the bare
        // message rather than throwing.
        if (PushConstant.TYPE_REGISTER.equals(type)) {
            // For example, a register line with "account":"a1" becomes a RegisterMessage whose
            // account is a1; unknown properties are dropped.
            return json.toJavaObject(RegisterMessage.class);
        } else if (PushConstant.TYPE_TEXT.equals(type)) {
            return json.toJavaObject(TextMessage.class);
        }
        // 其他类型只保留type
        AbstractMessage message = new AbstractMessage() {
        };
        message.setType(type);
        return message;
    }
}
