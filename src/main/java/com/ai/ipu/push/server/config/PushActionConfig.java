/*
 * Looks up which class implements a named HTTP action, using push-action.xml loaded once on first
 * use into AbstractConfig's shared map.
 */
package com.ai.ipu.push.server.config;

import java.util.Map;

/**
 * http接口action配置，读取push-action.xml
 */
public class PushActionConfig extends AbstractConfig {
    private static final String PUSH_ACTION_FILE = "push-action.xml";
    // 单例
    private static PushActionConfig config = null;

    protected PushActionConfig() throws Exception {
    }

    @Override
    protected Map<String, ?> loadConfig() throws Exception {
        return loadXmlConfig(PUSH_ACTION_FILE, "action");
    }

    /**
     * Synchronized lazy creation; if loading throws, config stays null and the next call tries
     * again.
     */
    private static synchronized PushActionConfig getInstance() throws Exception {
        if (config == null) {
            config = new PushActionConfig();
        }
        return config;
    }

    /**
     * 获取action对应的实现类
     *
     * @param action action名称
     * @return 类名，未配置时为null
     * @throws Exception
     */
    public static String getClass(String action) throws Exception {
        // getClass(String) is an overload, so the no-arg getClass() used by AbstractConfig still
        // yields the runtime class.
        return getInstance().getAttrValue(action, "class");
    }
}
