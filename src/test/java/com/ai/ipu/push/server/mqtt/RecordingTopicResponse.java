/*
 * Keeps the topic of each publish passed to it in a static queue for tests to poll; the channel
 * and message are not used.
 */
package com.ai.ipu.push.server.mqtt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.ai.ipu.push.server.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/** The class that test topic-action.xml names for topic "custom". */
public class RecordingTopicResponse implements ITopicResponse {
    /**
     * Static, so every instance fills this one queue; nothing in this class empties it.
     */
    static final BlockingQueue<String> topics = new LinkedBlockingQueue<String>();

    @Override
    public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) {
        topics.add(topic);
    }
}
