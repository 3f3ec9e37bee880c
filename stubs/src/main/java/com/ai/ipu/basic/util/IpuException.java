// Stand-in for the maker's utility library: its unchecked exception.
package com.ai.ipu.basic.util;

public class IpuException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}
}
