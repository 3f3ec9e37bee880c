/*
 * HTTP action that passes the "is_upload_client_num" text to MqttServerTool to switch reporting of
 * the online-client count, defaulting to "true" when absent, and returns a status message.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * 设置是否上报客户端连接数的开关
 * 
 */
public class SetUploadClientNumFlagAction implements IPushAction
{

    @Override
    public IData doAction(IData params)
    {
        IData result = new DataMap();
        try
        {
            MqttServerTool.setUploadClientNumFlag(params.getString("is_upload_client_num", "true"));
            result.put("msg", "设置是否上报客户端连接数开关成功");
        }
        catch (Exception e)
        {
            result.put("msg", "设置是否上报客户端连接数开关失败：" + e.toString());
        }

        return result;
    }

}
