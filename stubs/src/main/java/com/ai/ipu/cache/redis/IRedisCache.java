// Stand-in for the maker's cache library: a cache kept in Redis.
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;

public interface IRedisCache extends ICache {

	/**
	 * 删除hash中的字段，有字段被删除时为true
	 */
	boolean delMapElement(String key, String[] fields) throws Exception;
}
