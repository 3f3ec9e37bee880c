// Stand-in for the maker's utility library: raising errors and reading their messages.
package com.ai.ipu.basic.util;

public class IpuUtility {

	/**
	 * 抛出IpuException
	 */
	public static void error(String message) {
		throw new IpuException(message);
	}

	/**
	 * 最底层异常的信息
	 */
	public static String getBottomMessage(Throwable t) {
		Throwable bottom = t;
		while (bottom.getCause() != null && bottom.getCause() != bottom) {
			bottom = bottom.getCause();
		}
		return bottom.getMessage();
	}
}
