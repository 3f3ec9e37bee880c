// Stand-in for the maker's cache library: hands on to Jedis; every cache is the one Redis at
// system properties redis.host / redis.port (default localhost:6379).
package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.IRedisCache;

import redis.clients.jedis.Jedis;

public class CacheFactory {

	public enum CacheType {
		redis, wadeMem
	}

	public static boolean isIpuCache(String cacheName) throws Exception {
		return true;
	}

	public static ICache getCache(String cacheName) throws Exception {
		return getCache(CacheType.redis, cacheName);
	}

	/**
	 * 每次取得一个新连接，由close()关闭
	 */
	public static ICache getCache(CacheType cacheType, String cacheName) throws Exception {
		String host = System.getProperty("redis.host", "localhost");
		int port = Integer.parseInt(System.getProperty("redis.port", "6379"));
		return new RedisCache(new Jedis(host, port));
	}

	private static class RedisCache implements IRedisCache {
		private final Jedis jedis;

		RedisCache(Jedis jedis) {
			this.jedis = jedis;
		}

		@Override
		public void put(String key, Object value) throws Exception {
			jedis.set(key, String.valueOf(value));
		}

		@Override
		public Object get(String key) throws Exception {
			return jedis.get(key);
		}

		@Override
		public boolean keyExists(String key) throws Exception {
			return jedis.exists(key);
		}

		@Override
		public void remove(String key) throws Exception {
			jedis.del(key);
		}

		@Override
		public boolean delMapElement(String key, String[] fields) throws Exception {
			return jedis.hdel(key, fields) > 0;
		}

		@Override
		public void close() throws Exception {
			jedis.close();
		}
	}
}
