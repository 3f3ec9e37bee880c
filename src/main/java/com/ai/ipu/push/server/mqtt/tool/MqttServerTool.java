/*
 * Static helpers the MQTT server uses around client connections. They keep an in-memory release
 * flag per channel, remove a client from the local manager and, in cluster mode, from the route
 * cache, look up the QoS a client subscribed a topic with, and read or write connection counts in
 * the "pushServer_route" cache. uploadMaxClientNum, getMaxClientNum and uploadClientNum() check
 * PushConfig's upload flag before touching the cache. Each cache access opens a cache, uses it and
 * closes it in a finally block, where close errors are logged rather than thrown.
 */
package com.ai.ipu.push.server.mqtt.tool;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttServerTool {
	protected static final ILogger log = IpuLoggerFactory.createLogger(MqttServerTool.class);
	
	/**
	 * Release flags keyed by Netty channel id, written by setReleaseFlag and read by
	 * isReleaseFlag.
	 */
	private static final ConcurrentMap<ChannelId, Boolean> releaseFlagMap = new ConcurrentHashMap<ChannelId, Boolean>();
	
	/**
	 * 放行标识
	 * @param channelId
	 * @return
	 */
	public static boolean isReleaseFlag(ChannelId channelId){
		// A channel with no stored entry counts as released (true); otherwise the stored value is
		// returned.
		return releaseFlagMap.get(channelId) == null ? true : releaseFlagMap.get(channelId);
	}
	
	/**
	 * 设置放行标识
	 * @param channelId
	 * @param isOk
	 */
	public static void setReleaseFlag(ChannelId channelId, boolean isOk){
		releaseFlagMap.put(channelId, isOk);
	}
	
	/**
	 * 释放客户端
	 * @param channel
	 */
	public static void releaseClient(Channel channel){
		String clientId = NettyAttrUtil.takeClientId(channel);
		// A channel that carries no client id, or an empty one, is skipped.
		if(clientId != null && !"".equals(clientId)){
			// The client leaves the local manager first, so the count that unregisterRouteServer
			// uploads no longer holds it. A failure removing the cluster route is only logged.
			MqttServerManagerFactory.getMqttServerManager().unregisterClientId(clientId);
			try{
				if(PushConfig.isCluster()){
					ServerRouteManager.unregisterRouteServer(clientId);
				}
			}catch (Exception e) {
				log.error("集群注销异常：" + e.getMessage());
			}
		}
	}
	
	/**
	 * 获取MqttQoS
	 * @param clientId
	 * @param topic
	 * @return
	 */
	public static MqttQoS getMqttQoS(String clientId, String topic){
		IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
		IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
		// An unknown client gets AT_MOST_ONCE.
		if(clientMappedEntity == null){
			return MqttQoS.AT_MOST_ONCE;
		}
		MqttQoS qos = clientMappedEntity.getQosMap().get(topic);
		// Example: a client that subscribed "a" at AT_LEAST_ONCE gets AT_LEAST_ONCE for "a", but
		// AT_MOST_ONCE for an unsubscribed topic "b".
		if(qos == null){
			qos = MqttQoS.AT_MOST_ONCE;
		}
		return qos;
	}
	@NonJavaDoc
	public static void uploadMaxClientNum(String mqttServerIp, int mqttPort, String maxClientNum) throws Exception{
		// The key has the form "<ip>:<port>:maxClientNum" and holds the value as a String. When
		// uploading is disabled this throws IpuException rather than skipping silently.
		if(PushConfig.isUploadClientNum()){
			ICache cache = null;
			try{
				cache = CacheFactory.getCache("pushServer_route");
				StringBuffer key = new StringBuffer();
				key.append(mqttServerIp).append(":").append(mqttPort).append(":").append("maxClientNum");
				cache.put(key.toString(), maxClientNum);
			}finally{
				if(cache != null){
					try {
						cache.close();
					} catch (Exception e) {
						log.error("关闭redis连接出错",e);
					}
				}
			}
		}else{
			throw new IpuException("push-config.xml里设置了isUploadClientNum为false");
		}
	}
	@NonJavaDoc
	public static void uploadClientNum(){
		if(PushConfig.isUploadClientNum()){
			IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
			// The current count is the number of client entities held by the local manager.
			uploadClientNum(mqttServerManager.getClientMappedEntitys().size());
		}else{
			// Unlike the max-count methods, a disabled flag here is only logged, so callers such
			// as route registration carry on.
			log.error("push-config.xml里设置了isUploadClientNum为false，不需要上报连接数");
		}
	}
	@NonJavaDoc
	public static String getMaxClientNum(String mqttServerIp, int mqttPort) throws Exception{
		if(PushConfig.isUploadClientNum()){
			ICache cache = null;
			try{
				cache = CacheFactory.getCache("pushServer_route");
				StringBuffer key = new StringBuffer();
				key.append(mqttServerIp).append(":").append(mqttPort).append(":").append("maxClientNum");
				// Reads the key that uploadMaxClientNum writes. The cast to String matches the
				// String value stored there.
				return (String) cache.get(key.toString());
			}finally{
				if(cache != null){
					try {
						cache.close();
					} catch (Exception e) {
						log.error("关闭redis连接出错",e);
					}
				}
			}
		}else{
			throw new IpuException("push-config.xml里设置了isUploadClientNum为false");
		}
	}
	
	@NonJavaDoc
	public static void setUploadClientNumFlag(String isUploadClientNum){
		// The flag set here gates the upload and read methods of this class.
		PushConfig.setUploadClientNumFlag(isUploadClientNum);
	}
	@NonJavaDoc
	public static void uploadClientNum(int clientNum){
		ICache serverCache = null;
		try{
			serverCache = CacheFactory.getCache("pushServer_route");
			StringBuffer key = new StringBuffer();
			key.append(IpUtil.getHostAddress()).append(":").append(MqttServer.getMqttPort()).append(":")
					.append("clientNum");
			serverCache.put(key.toString(), clientNum);
		}catch(Exception e){
			log.error("将当前客户连接数保存到缓存时出错：", e);
		}finally{
			if (serverCache != null) {
				try {
					serverCache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错",e);
				}
			}
		}
	}
}
