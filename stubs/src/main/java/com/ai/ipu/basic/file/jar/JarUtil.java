// Stand-in for the maker's file library: where a class was loaded from.
package com.ai.ipu.basic.file.jar;

public class JarUtil {

	/**
	 * class文件的URL，从jar中加载时含".jar!"
	 */
	public static String getJarPath(Class<?> clazz) {
		return clazz.getResource(clazz.getSimpleName() + ".class").toString();
	}

	/**
	 * jar文件名，如x.jar
	 */
	public static String getJarName(Class<?> clazz) {
		String path = getJarPath(clazz);
		path = path.substring(0, path.indexOf(".jar!") + ".jar".length());
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
