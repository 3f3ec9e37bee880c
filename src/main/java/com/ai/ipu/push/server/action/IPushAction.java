/*
 * Contract for an HTTP management action that turns request parameter data into result data.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * http管理接口
 */
public interface IPushAction
{

    IData doAction(IData params);

}
