/*
 * Handles an MQTT UNSUBSCRIBE. After the same client id check used for subscribe and publish, it
 * removes every listed topic from the channel's subscriptions through the shared server manager.
 * It then returns an UNSUBACK built from the request.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import java.util.List;

public class UnsubscribeProcesser implements  IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(UnsubscribeProcesser.class);
	
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		
		Channel channel = ctx.channel();
		String clientId = NettyAttrUtil.takeClientId(channel);
		
		if(null == clientId) { //clientId为null不处理
			log.error("clientId:"+clientId+"  channel:"+channel+"接收取消订阅。 clientId为null 关闭连接");
			MqttServerTool.setReleaseFlag(channel.id(), false);
			ctx.close();
			return null;
		}
		
		MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
		List<String> topics = unsubscribeMessage.payload().topics();
		
		// 循环处理topic数据，逐个取消订阅
		IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
		// Each topic is passed to the manager separately, and no result is read from these calls.
		for(String topic : topics) {
			mqttServerManager.unsubscribe(channel, topic);  
		}
		
		// The acknowledgement is created only after the loop, so it follows every unsubscribe call
		// and is returned whatever those calls did.
		MqttUnsubAckMessage unsubAckMessage = NettyMqttUtil.createMqttUnsubAckMessage(unsubscribeMessage);
		return unsubAckMessage;
	
	}

}
