// Stand-in for the maker's logging library: hands on to SLF4J.
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		return new Slf4jLogger(LoggerFactory.getLogger(clazz));
	}

	private static class Slf4jLogger implements ILogger {
		private final Logger logger;

		Slf4jLogger(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void debug(String message) {
			logger.debug(message);
		}

		@Override
		public void info(String message) {
			logger.info(message);
		}

		@Override
		public void error(String message) {
			logger.error(message);
		}

		@Override
		public void error(String message, Throwable t) {
			logger.error(message, t);
		}
	}
}
