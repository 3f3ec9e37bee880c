/*
 * Loads push-config.xml from the classpath and exposes its settings through static accessors, all
 * backed by one lazily created instance. The constructor caches the limit-host attribute list in
 * datasMap. loadConfig builds a map of config entries keyed by name, getValue reads the value
 * attribute of a named entry, and getConfig returns the entry stored under this class's simple
 * name. The enableLog switch is cached in datasMap on first read and can be replaced at runtime.
 * The isUploadClientNum flag is changed by writing into the shared entry map in place, so later
 * reads see the new value.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushConfig extends AbstractConfig {
    protected static final ILogger log = IpuLoggerFactory.createLogger(PushConfig.class);
    private static final String ROOT_PATH = "configs";
    private static final String PUSH_GONFIG_FILE = "push-config.xml";
    private static final String CONFIG_PATH = "config";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    /**
     * Joined to ROOT_PATH this gives the XML path configs/limit-hosts/limit-host; on its own it is
     * the datasMap key for the result.
     */
    private static final String LIMIT_HOST_PATH = "/limit-hosts/limit-host";
    // 单例
    private static PushConfig config = null;
    /**
     * Per-instance cache holding the limit-host list and, after the first getEnableLog or
     * setEnableLog call, the enableLog switch.
     */
    private Map<String, Object> datasMap;

    protected PushConfig() throws Exception {
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_GONFIG_FILE));

        this.datasMap = new HashMap<String, Object>();

        this.datasMap.put(LIMIT_HOST_PATH, dh.getAttributes(ROOT_PATH + LIMIT_HOST_PATH));
    }

    @Override
    protected Map<String, ?> loadConfig() throws Exception {
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(PUSH_GONFIG_FILE));

        Map<String, Object> originData = dh.getAll();

        // Each element of the configs list is one child node's map, and a config child's
        // attributes sit under the key config_attr.
        List<Map<String, Object>> configs = (List<Map<String, Object>>) originData.get(ROOT_PATH);

        Map<String, Object> attrsMap = null;
        Map<String, Object> configsMap = new HashMap<String, Object>();
        for (Map<String, Object> config : configs) {
            attrsMap = (Map<String, Object>) config.get(CONFIG_PATH + "_attr");
            if (attrsMap != null) {
                // Entries are keyed by their name attribute, so a duplicate name keeps the later
                // entry, and children without config_attr are skipped.
                configsMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
            }
        }

        return configsMap;
    }

    protected static PushConfig getInstance() throws Exception {
        // Created on the first call and reused afterwards; if reading the file throws, config
        // stays null and the next call tries again.
        if (config == null) {
            config = new PushConfig();
        }

        return config;
    }

    public Map<String, Object> getDatasMap() {
        return datasMap;
    }

    /**
     * 获取限制的ip范围
     *
     * @return list
     * @throws Exception
     */
    public static List<Map<String, String>> getLimitHosts() throws Exception {
        return (List<Map<String, String>>) getInstance().getDatasMap().get(LIMIT_HOST_PATH);
    }

    /**
     * @param name         属性名称
     * @param defaultValue 默认值
     * @return
     * @throws Exception
     */
    public static String getValue(String name, String defaultValue) throws Exception {
        String value = getValue(name);
        // Only a null result falls back to the default; an empty string is returned as is.
        return value == null ? defaultValue : value;
    }

    /**
     * 获取属性值
     *
     * @param name 属性名
     * @return 属性
     * @throws Exception
     */
    public static String getValue(String name) throws Exception {
        return getInstance().getAttrValue(name, ATTR_VALUE);
    }

    /**
     * 获取节点属性
     *
     * @param <T>
     * @return
     * @throws Exception
     */
    public static <T> Map<String, T> getConfig() throws Exception {
        getInstance();
        // configsMap is a static field inherited from the parent class, and the entry stored under
        // the key PushConfig is returned.
        return (Map<String, T>) configsMap.get(PushConfig.class.getSimpleName());
    }

    /**
     * 是否集群部署
     *
     * @return false只单独节点运行
     * @throws Exception
     */
    public static boolean isCluster() throws Exception {
        // 集群部署默认为true
        return !"false".equals(getValue("isCluster"));
    }

    /**
     * 是否打印日志
     *
     * @return enableLog = false
     */
    public static boolean getEnableLog() {
        // The result is false only when reading fails; a missing enableLog value reads as null,
        // which is not the string false, so logging is on.
        boolean result = false;
        try {
            if (getInstance().getDatasMap().containsKey("enableLog")) {
                result = !"false".equals(getInstance().getDatasMap().get("enableLog"));
            } else {
                // The first call caches the configured value, possibly null, so later calls skip
                // the lookup and setEnableLog can override it.
                getInstance().getDatasMap().put("enableLog", getValue("enableLog"));
                result = !"false".equals(getInstance().getDatasMap().get("enableLog"));
            }
        } catch (Exception e) {
            log.error("pushconfig 提取日志开发异常：" + e.getMessage());

        }
        return result;
    }

    /**
     * 动态设置日志开关
     *
     * @param enableLog
     */
    public static void setEnableLog(String enableLog) {
        try {

            // Replaces the cached switch; any string other than false turns logging on at the next
            // getEnableLog call.
            getInstance().getDatasMap().put("enableLog", enableLog);

        } catch (Exception e) {
            log.error("pushconfig 设置日志开关异常：" + e.getMessage());
        }
    }

    /**
     * 动态设置是否上报客户端连接数
     *
     * @param isUploadClientNum
     */
    public static void setUploadClientNumFlag(String isUploadClientNum) {
        try {

            // Accepts only true or false, in any case; anything else, including null, is rejected
            // and only logged.
            if (!"true".equalsIgnoreCase(isUploadClientNum) && !"false".equalsIgnoreCase(isUploadClientNum)) {
                throw new IllegalArgumentException(isUploadClientNum);
            }

            ((Map<String, String>) getConfig().get("isUploadClientNum")).put("value", isUploadClientNum);
        } catch (Exception e) {
            log.error("pushconfig 设置是否上报客户端连接数开关异常：" + e.getMessage());
        }
    }

    /**
     * 是否上报客户端连接数
     *
     * @return
     */
    public static boolean isUploadClientNum() {
        boolean result = false;
        try {
            // If the config entry or its isUploadClientNum item is missing, the lookup throws and
            // the flag defaults to true, whereas a missing value attribute makes Boolean.valueOf
            // return false.
            result = Boolean.valueOf(((Map<String, String>) getConfig().get("isUploadClientNum")).get("value"));
        } catch (Exception e) {
            result = true;
        }
        return result;
    }
}
