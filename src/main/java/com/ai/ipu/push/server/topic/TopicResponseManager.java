/*
 * Supplies topic handlers: one shared DefaultTopicResponse, or a fresh instance of a class named
 * at runtime.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;

/**
 * topic处理类管理
 */
public class TopicResponseManager {
	private static final ITopicResponse defaultTopicResponse = new DefaultTopicResponse();

	public static ITopicResponse createTopicResponse(String className) throws Exception {
		// Needs an accessible no-argument constructor; gives a new object per call, and a
		// ClassCastException if the class is not an ITopicResponse.
		return (ITopicResponse) Class.forName(className).newInstance();
	}

	public static ITopicResponse getDefaultTopicResponse() {
		return defaultTopicResponse;
	}
}
