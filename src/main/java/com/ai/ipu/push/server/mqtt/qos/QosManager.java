/*
 * Supplies the single QoS processer, a DefaultQosProcesser created at class load and shared by all
 * channels.
 */
package com.ai.ipu.push.server.mqtt.qos;

import com.ai.ipu.push.server.mqtt.qos.impl.DefaultQosProcesser;

public class QosManager {
	private static final IQosProcesser qosProcesser = new DefaultQosProcesser();

	public static IQosProcesser getQosProcesser() {
		return qosProcesser;
	}
}
