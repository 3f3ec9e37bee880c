/*
 * Builds Netty MQTT reply and publish messages, converts ByteBuf payloads to strings or byte
 * arrays, and sends publish messages. The reply builders take their fixed header from
 * createMqttFixedHeader and copy the message id from the request. PINGRESP and DISCONNECT are
 * built once and then reused for every caller. publishMessage hands QoS 1 messages to the QoS
 * processor for ack tracking before writing them, and any failed write closes the channel.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.mqtt.qos.QosManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;
import io.netty.util.CharsetUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NettyMqttUtil {
	/**
	 * Cached DISCONNECT reply, built on the first getMqttDisconnectMessage call.
	 */
	private static MqttMessage DISCONNECT = null;
	/**
	 * Cached PINGRESP reply, built on the first getMqttPingRespMessage call.
	 */
	private static MqttMessage PING_RESP = null;
	/**
	 * CONNECT, CONNACK and PUBACK always get remaining length 0. PUBREL, SUBSCRIBE and UNSUBSCRIBE
	 * carry QoS 1, and dup, retain and length are copied only when the request has retain set. Any
	 * other type returns null for a null request header, and otherwise a fresh QoS 0 header.
	 */
	public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType, MqttFixedHeader reqFixedHeader){
		switch (messageType) {
			case CONNECT:// 区分不同的消息类型
			case CONNACK:
			case PUBACK:
				return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
			case PUBREC:
			case PUBCOMP:
			case SUBACK:
			case UNSUBACK:
			case PINGREQ:
			case PINGRESP:
			case DISCONNECT:
				// Example: a PINGREQ whose header has remaining length 0 yields a PINGRESP with
				// length 0 at QoS 0.
				if(reqFixedHeader == null){
					return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
				}else{
					return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, reqFixedHeader.remainingLength());
				}
			case PUBREL:
			case SUBSCRIBE:
			case UNSUBSCRIBE:
				if(reqFixedHeader != null && reqFixedHeader.isRetain()){
					return new MqttFixedHeader(messageType, reqFixedHeader.isDup(), MqttQoS.AT_LEAST_ONCE, reqFixedHeader.isRetain(), reqFixedHeader.remainingLength());
				}else{
					return new MqttFixedHeader(messageType, false, MqttQoS.AT_LEAST_ONCE, false, 0);
				}
			default:
				if(reqFixedHeader != null){
					reqFixedHeader = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
				}
				return reqFixedHeader;
		}
	}
	public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType){
		return createMqttFixedHeader(messageType, null);
	}
	public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent){
		// No request header is passed, so the CONNACK always has remaining length 0.
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.CONNACK);
		MqttConnAckVariableHeader variableHeader = new MqttConnAckVariableHeader(returnCode, sessionPresent);
		// The cast relies on MqttMessageFactory building an MqttConnAckMessage for a CONNACK
		// header.
		return (MqttConnAckMessage)MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
	}
	public static MqttMessage createMqttPingRespMessage(MqttMessage message){
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.PINGRESP, message.fixedHeader());
		return MqttMessageFactory.newMessage(fixedHeader, null, null);
	}
	public static MqttMessage getMqttPingRespMessage(MqttMessage message){
		// Only the first request's header shapes the cached reply; later arguments are ignored and
		// the same object is returned.
		if(PING_RESP == null){
			PING_RESP = createMqttPingRespMessage(message);
		}
		return PING_RESP;
	}
	public static MqttMessage createMqttDisconnectMessage(MqttMessage message){
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.DISCONNECT, message.fixedHeader());
		return MqttMessageFactory.newMessage(fixedHeader, null, null);
	}
	public static MqttMessage getMqttDisconnectMessage(MqttMessage message){
		// As with PINGRESP, the first request decides the cached DISCONNECT and later requests
		// reuse it.
		if(DISCONNECT == null){
			DISCONNECT = createMqttDisconnectMessage(message);
		}
		return DISCONNECT;
	}
	public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage message){
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.PUBACK, message.fixedHeader());
		// Copying the message id lets the client match this PUBACK to its PUBLISH.
		MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
		return (MqttPubAckMessage)MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
	}
	public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage message, MqttSubAckPayload payload){
		// The SUBACK header ignores the request header, and the caller supplies the payload of
		// granted QoS values.
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.SUBACK);
		MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
		return (MqttSubAckMessage)MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
	}
	public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage message){
		MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.UNSUBACK, message.fixedHeader());
		MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
		// The UNSUBACK payload repeats the topics the client asked to unsubscribe from.
		List<String> topics = message.payload().topics();
		MqttUnsubscribePayload payload = new MqttUnsubscribePayload(topics);
		return (MqttUnsubAckMessage)MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
	}
	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content){
		// QoS 0 by default, so publishMessage sends it without ack tracking.
		return createMqttPublishMessage(topic, messageId, content, MqttQoS.AT_MOST_ONCE);
	}
	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content, MqttQoS qosLevel){
		// UTF-8, the same charset transByteBufToString decodes with.
		ByteBuf payload = Unpooled.buffer().writeBytes(content.getBytes(CharsetUtil.UTF_8));
		return (MqttPublishMessage)createMqttMessage(topic, messageId, payload, qosLevel, MqttMessageType.PUBLISH);
	}
	public static MqttMessage createMqttMessage(String topic, int messageId, ByteBuf payload, MqttQoS qosLevel, MqttMessageType messageType){
		// The header always has dup and retain false and remaining length 0; only type and QoS
		// vary.
		MqttFixedHeader fixedHeader = new MqttFixedHeader(messageType, false, qosLevel, false, 0);
		MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, messageId);
		return MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
	}
	
	public static String transByteBufToString(ByteBuf payload)throws UnsupportedEncodingException {
		// Reads the readable bytes. It advances readerIndex, so the buffer cannot be read twice.
		byte[] byteArray = new byte[payload.readableBytes()];
        payload.readBytes(byteArray);
        // The charset is named as "UTF-8", which every Java runtime supports, so the checked
        // exception is declared but not raised for this name.
        String result = new String(byteArray, "UTF-8");
		return result;
	}
	
	public static byte[] transByteBufToByteArray(ByteBuf payload) {
		// Same read and readerIndex advance as transByteBufToString.
		byte[] byteArray = new byte[payload.readableBytes()];
        payload.readBytes(byteArray);
		return byteArray;
	}
	
	public static void publishMessage(Channel channel, MqttPublishMessage publishMessage)throws Exception{
		MqttQoS qosLevel = publishMessage.fixedHeader().qosLevel();
		switch (qosLevel) {
		case AT_LEAST_ONCE:
			// monitorAck runs before the write, and it runs even when the channel is already
			// closed.
			IQosProcesser qosProcesser = QosManager.getQosProcesser();
			qosProcesser.monitorAck(channel, publishMessage);
			if(channel.isOpen()){
				// CLOSE_ON_FAILURE closes the channel if the write fails.
				channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
			break;
		// AT_MOST_ONCE and EXACTLY_ONCE both take this path, with no ack tracking.
		default:
			if(channel.isOpen()){
				channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
			break;
		}
	}
	
}
