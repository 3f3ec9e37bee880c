/*
 * Maintains the "client_route" cache, which maps a client id to a JSON RouteEntity naming the host
 * and port that serve it. Registration writes the route, resets a "<clientId>_takePush" entry to 0
 * and uploads the connection count. Unregistration deletes the route only while it still points at
 * this host and HTTP port, so a route rewritten by another server is kept. Both methods open the
 * cache per call, close it in finally, and report failures by logging instead of throwing.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;

/**
 * 客戶端节点路由管理器<p>
 * 
 */
public class ServerRouteManager {
	
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);
	
	/**
	 * 注册路由服务
	 * @param clientId
	 * @param routeEntity
	 * @return
	 */
	public static boolean registerRouteServer(String clientId, RouteEntity routeEntity){
		boolean isRegister = true; 
		ICache cache = null;
		try{
			if(PushConfig.getEnableLog()){
				log.debug("*****************write cache begin**********************");
			}
			
			String routeEntityJson = JSON.toJSONString(routeEntity);
			
			Boolean isIpuCache=false;
			try{
				 isIpuCache=CacheFactory.isIpuCache("client_route");
			}catch(Exception e){
				// 判断失败时按非IPU缓存处理
			}
			// When the IPU-cache check fails or returns false, the wadeMem cache type is requested
			// explicitly.
			if(!isIpuCache){
				 cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, "client_route");
			}else{
				cache = CacheFactory.getCache("client_route");
			}
			if(PushConfig.getEnableLog()){
				log.debug("*****************write cache:[clientId]:["+clientId+"],[route]:["+routeEntityJson+"]**********************");
			}
			cache.put(clientId, routeEntityJson);
			// The count is uploaded after the route is written. uploadClientNum() only logs when
			// uploading is disabled, so registration still succeeds.
			MqttServerTool.uploadClientNum();
			// Every registration resets the client's take-push entry to 0.
			cache.put(clientId+"_takePush", 0); 
			if(PushConfig.getEnableLog()){
				log.debug("*****************write memcache end**********************"); 
			}
		}catch(Exception e){
			log.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常");
			// Any failure, including getting the cache, makes the method return false; the cache
			// is still closed in finally.
			isRegister = false;
		}finally{
			if(cache != null){
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错",e);
				}
			}
		}
		
		return isRegister;
	}
	
	/**
	 * 注销路由服务
	 * @param clientId
	 */
	public static void unregisterRouteServer(String clientId){
		ICache cache = null;
		try{
			cache = CacheFactory.getCache("client_route");
			String routeEntityJson = null;
				// A missing route skips deletion, but the count is still uploaded below.
				if(cache.keyExists(clientId)){
					routeEntityJson = (String)cache.get(clientId);
				}
				if(routeEntityJson != null){
					RouteEntity routeEntity = JSON.parseObject(routeEntityJson, RouteEntity.class);
					// 仅当路由仍指向本机本端口时才删除
					if((IpUtil.getHostAddress().equalsIgnoreCase(routeEntity.getHost()) || 
							IpUtil.getLocalHost(null).equalsIgnoreCase(routeEntity.getHost())) 
								&& MqttServer.getHttpPort() == routeEntity.getPort()){
						// Example: if the route names this machine with port 8080 and this
						// server's HTTP port is 8080, it is removed. With port 8081 it is kept and
						// only logged. The host matches by either the host address or the local
						// host name.
						cache.remove(clientId);
					}else{
						log.info(MqttServer.getHttpPort() + "[" + clientId + "]信息被更改,路由无法删除");
					}
				}
			MqttServerTool.uploadClientNum();
		}catch(Exception e){
			log.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常");
		}finally{
			if(cache != null){
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错",e);
				}
			}
		}
	}
}
