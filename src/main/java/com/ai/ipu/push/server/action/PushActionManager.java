/*
 * Builds a management action reflectively from its class.
 */
package com.ai.ipu.push.server.action;

/**
 * 创建管理接口实例
 */
public class PushActionManager
{

    public static IPushAction createPushAction(Class<? extends IPushAction> clazz) throws Exception
    {
        // Class.newInstance needs an accessible no-arg constructor, and anything that constructor
        // throws propagates.
        return clazz.newInstance();
    }

}
