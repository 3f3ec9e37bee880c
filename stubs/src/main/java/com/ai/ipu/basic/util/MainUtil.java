// Stand-in for the maker's utility library: holds the main class.
package com.ai.ipu.basic.util;

public class MainUtil {
	private static Class<?> mainClass;

	public static void saveMainClass(Class<?> clazz) {
		mainClass = clazz;
	}

	public static Class<?> takeMainClass() {
		return mainClass;
	}
}
