/*
 * HTTP action that reports the maximum client count stored for this host and MQTT port; any
 * failure is returned as a "msg" entry instead of the value.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.IpUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class GetMaxClientNumAction implements IPushAction
{

    @Override
    public IData doAction(IData params)
    {
        IData result = new DataMap();
        try
        {
            result.put("max_client_num", MqttServerTool.getMaxClientNum(IpUtil.getHostAddress(), MqttServer.getMqttPort()));
        }
        catch (Exception e)
        {
            result.put("msg", "获取接入服务的最大客户端连接数失败：" + e.toString());
        }

        return result;
    }

}
