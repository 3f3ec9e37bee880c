/*
 * Base for XML-backed configuration: constructing a subclass runs its loadConfig and stores the
 * result in a static map under the subclass's simple name, and getAttrValue later reads name ->
 * attribute maps back out of that entry. loadXmlConfig turns a class-path XML file into that name
 * -> attributes shape.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置基类，按子类类名缓存配置
 */
public abstract class AbstractConfig {
    // 类名 -> 配置项
    protected static Map<String, Object> configsMap = new HashMap<String, Object>();

    /**
     * loadConfig runs here, inside the base constructor, before any subclass instance fields are
     * set, so an override may only use static state; two subclasses with the same simple name
     * overwrite each other's entry.
     */
    protected AbstractConfig() throws Exception {
        configsMap.put(getClass().getSimpleName(), loadConfig());
    }

    protected abstract Map<String, ?> loadConfig() throws Exception;

    /**
     * 获取配置项的属性值
     *
     * @param name 配置项名称
     * @param attr 属性名
     * @return 属性值，不存在时为null
     */
    protected String getAttrValue(String name, String attr) {
        Map<String, ?> configs = (Map<String, ?>) configsMap.get(getClass().getSimpleName());
        // Returns null rather than throwing when either the class entry or the named item is
        // absent.
        Map<String, ?> attrs = configs == null ? null : (Map<String, ?>) configs.get(name);
        return attrs == null ? null : (String) attrs.get(attr);
    }

    /**
     * 读取xml文件中根节点下各子节点的属性，以name属性为键
     *
     * @param file      类路径下的xml文件
     * @param childName 子节点名称
     * @return name -> 属性
     */
    protected Map<String, ?> loadXmlConfig(String file, String childName) throws Exception {
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(file));
        Map<String, Object> configs = new HashMap<String, Object>();
        for (Object children : dh.getAll().values()) {
            for (Map<String, Object> child : (List<Map<String, Object>>) children) {
                // Only child entries holding the childName + "_attr" key count, e.g. childName
                // "action" reads "action_attr"; a repeated name attribute keeps the last one read.
                Map<String, Object> attrs = (Map<String, Object>) child.get(childName + "_attr");
                if (attrs != null) {
                    configs.put((String) attrs.get("name"), attrs);
                }
            }
        }
        return configs;
    }
}
