/*
 * Gives per-topic settings from topic-action.xml, loaded once on first use into AbstractConfig's
 * shared map: the handler class name and the flush flag for a topic.
 */
package com.ai.ipu.push.server.config;

import java.util.Map;

/**
 * topic定制化配置，读取topic-action.xml
 */
public class TopicActionConfig extends AbstractConfig {
    private static final String TOPIC_ACTION_FILE = "topic-action.xml";
    // 单例
    private static TopicActionConfig config = null;

    protected TopicActionConfig() throws Exception {
    }

    @Override
    protected Map<String, ?> loadConfig() throws Exception {
        return loadXmlConfig(TOPIC_ACTION_FILE, "topic");
    }

    /**
     * Synchronized lazy creation; if loading throws, config stays null and the next call retries.
     */
    private static synchronized TopicActionConfig getInstance() throws Exception {
        if (config == null) {
            config = new TopicActionConfig();
        }
        return config;
    }

    /**
     * 获取topic对应的处理类
     *
     * @param topic 主题
     * @return 类名，未配置时为null
     * @throws Exception
     */
    public static String getClass(String topic) throws Exception {
        return getInstance().getAttrValue(topic, "class");
    }

    /**
     * qos1消息是否回复pubAck
     *
     * @param topic 主题
     * @return 未配置时为false
     * @throws Exception
     */
    public static boolean isFlush(String topic) throws Exception {
        // Only the exact text "true" counts; "TRUE", " true" or a missing attribute all give
        // false.
        return "true".equals(getInstance().getAttrValue(topic, "flush"));
    }
}
