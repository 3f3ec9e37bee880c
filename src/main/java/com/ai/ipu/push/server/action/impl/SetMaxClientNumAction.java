/*
 * HTTP action that stores a new maximum client count for this host and MQTT port, using the same
 * rules as startup, and reports success or the error in "msg".
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.PushConstant;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class SetMaxClientNumAction implements IPushAction
{

	@Override
	public IData doAction(IData params)
	{
		IData result = new DataMap();
		try
		{
			// A missing parameter uses the default, the sign is dropped and zero falls back to the
			// default, so "-300" stores 300; non-numeric text goes to the catch.
			int maxClientNum = Math.abs(Integer.parseInt(params.getString("max_client_num", String.valueOf(PushConstant.Config.DEFAULT_MAX_CLIENT_NUM))));
			if (maxClientNum == 0)
			{
				maxClientNum = PushConstant.Config.DEFAULT_MAX_CLIENT_NUM;
			}
			MqttServerTool.uploadMaxClientNum(IpUtil.getHostAddress(), MqttServer.getMqttPort(), String.valueOf(maxClientNum));
			result.put("msg", "设置接入服务的最大客户端连接数成功");
		}
		catch (Exception e)
		{
			result.put("msg", "设置接入服务的最大客户端连接数失败：" + e.toString());
		}

		return result;
	}

}
