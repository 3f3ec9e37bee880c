/*
 * Handles an MQTT CONNECT in a fixed order. It checks the client id, checks the protocol level,
 * authenticates unless the host check exempts the client, and replaces any earlier channel with
 * the same client id. In cluster mode it then records a route for the client. Any refusal writes
 * its own CONNACK and closes the channel after the write. On success the accepted CONNACK is
 * returned for the caller to send. The client id and user name are stored on the channel as
 * attributes along the way.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

public class ConnectProcesser implements IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	/**
	 * Every path that returns null has already written a refusing CONNACK with a close listener.
	 * Only the accepted path returns a message, and sessionPresent is false on every reply.
	 */
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		LogUtil.debug(log, "enter connectProcess");

		Channel channel = ctx.channel();
		MqttConnectMessage msg = (MqttConnectMessage) message;
		// 客户端选择重连后是否重传上次的主题消息，true：不重传；false：重传
		boolean cleanSession = msg.variableHeader().isCleanSession();
		// TODO cleanSession是false时，表示会话需要持久保持，此时客户端异常断开后，服务端需要持久保持其session，直到过期
		// 持久保持主要应用于qos1、qos2

		MqttConnectPayload payload = msg.payload();
		// 获取客户端clientId
		String clientId = payload.clientIdentifier();
		// A null or zero-length id is refused with IDENTIFIER_REJECTED;
		// ChannelFutureListener.CLOSE closes the channel once that write completes.
		if (clientId == null || clientId.length() == 0) {
			// 服务端不保存会话，每个回复的sessionPresent都为false
			MqttConnAckMessage badId = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, false);
			ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "clientId is null");
			return null;
		}

		// 记录clientId到channel
		NettyAttrUtil.saveClientId(channel, clientId);

		// 客户端协议级别认证
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel()
				&& msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			// Protocol level 3 is MQTT 3.1 and level 4 is MQTT 3.1.1; any other level, such as 5,
			// is refused. The client id is already stored on the channel at this point.
			MqttConnAckMessage connAckMessage = connAck(
					MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, false);
			ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "bad protocol version:" + msg.variableHeader().version());
			return null;
		}

		// 根据配置判断是否客户端ip限制
		String host = IpUtil.getRemoteHost(channel);
		// A true result from isHostLimit skips authentication entirely; only false runs
		// authenticate. Exceptions from the host check or the authenticator both land in the catch
		// and refuse with SERVER_UNAVAILABLE.
		try {
			if (!NettyHttpUtil.isHostLimit(host)) {
				// 客户端身份认证
				boolean valid = authenticate(ctx, msg, clientId);
				// authenticate has already written the NOT_AUTHORIZED reply and scheduled the
				// close, so nothing more is sent here.
				if (!valid) {
					LogUtil.debug(log, "valid false;clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e);
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, false))
					.addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		// 服务端已存在客户端,先关闭原有连接，再重新注册，保证clientId唯一标识一个channel
		IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
		IClientMappedEntity oldClientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
		// The old channel's release flag is set to false before it is closed. The new channel is
		// registered only after that close call, so the client id maps to the latest channel.
		if (oldClientMappedEntity != null) {
            LogUtil.debug(log, "close old channel;clientId:" + clientId + ";traceId:"
					+ oldClientMappedEntity.getChannel().hashCode());
			MqttServerTool.setReleaseFlag(oldClientMappedEntity.getChannel().id(), false);
			oldClientMappedEntity.getChannel().close();
		}

		// 注册到server端本地缓存
		mqttServerManager.registerClienId(clientId, channel);
		// 集群模式下注册客户端路由信息
		try {
			// The route entry pairs the client id with this channel's local address and the HTTP
			// port from DefineServerManager. A false result refuses the client with
			// SERVER_UNAVAILABLE.
			if (PushConfig.isCluster()) {
			    String localHost = IpUtil.getLocalHost(channel);
				if (!ServerRouteManager.registerRouteServer(clientId, new RouteEntity(clientId, localHost, MqttServer.getHttpPort()))) {
					ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, false))
							.addListener(ChannelFutureListener.CLOSE);
                    LogUtil.debug(log, "cache client info error;clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			// 路由注册异常与注册失败一样拒绝连接
			log.error("判断是否集群模式异常", e);
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, false))
					.addListener(ChannelFutureListener.CLOSE);
			return null;
		}
		// 记录属性日志
        LogUtil.logConnect(log, channel);

		MqttConnAckMessage connAckMessage = connAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, false);
        LogUtil.debug(log, "[clientId:" + clientId + " channel:" + channel + "] build connAck Message success");
        LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:"
				+ ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() + ";writable:"
				+ ctx.channel().isWritable());
		LogUtil.debug(log, channel, PushConstant.LogCode.connCode, msg.toString());
		// Returned rather than written, so sending the accepted CONNACK is left to the caller.
		return connAckMessage;
	}

	/**
	 * 客户端身份认证
	 * 
	 * @param ctx
	 * @param msg
	 * @param clientId
	 * @return
	 */
	private boolean authenticate(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
		// The password is read only when the header's password flag is set, otherwise it stays
		// null. The user name falls back to the client id when the flag is absent. The raw
		// password bytes are passed to the authenticator whatever the flag says. The user name is
		// stored on the channel only after the check passes.
		Channel channel = ctx.channel();
		IAuthenticator authenticator = AuthManager.getAuthenticator();
		// 客户端身份认证
		String password = null;
		if (msg.variableHeader().hasPassword()) {
			password = msg.payload().password();
		}
		String userName = null;
		if (msg.variableHeader().hasUserName()) {
			userName = msg.payload().userName();
		} else {
			// 没有用户名时以clientId代替
			userName = clientId;
		}
		// 验证客户端身份
		boolean valid = authenticator.checkValid(channel, clientId, userName, password, msg.payload().passwordInBytes());
		// On failure this method writes NOT_AUTHORIZED with a close listener itself, so the caller
		// only has to return.
		if (!valid) {
			// 关闭连接
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED, false))
					.addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "valid false;clientId:" + clientId + ",userName:" + userName);
			return false;
		}
		// 记录userName到channel
		NettyAttrUtil.saveUserName(channel, userName);
		return true;
	}

	/**
	 * 生成connack返回消息
	 * 
	 * @param returnCode
	 * @param sessionPresent
	 * @return
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		// Every CONNACK in this class is built through this helper by NettyMqttUtil.
		return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
	}
}
