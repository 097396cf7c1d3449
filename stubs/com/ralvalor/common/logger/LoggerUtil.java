package com.ralvalor.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's common library (com.ralvalor.common), which can't be had here:
 * only the static methods the transfer code calls, handed on to slf4j with {} placeholders.
 */
public class LoggerUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.ralvalor.transfer");

    public static void debug(String format, Object... args) {
        LOGGER.debug(format, args);
    }

    public static void info(String format, Object... args) {
        LOGGER.info(format, args);
    }

    public static void warn(String format, Object... args) {
        LOGGER.warn(format, args);
    }

    public static void error(String format, Object... args) {
        LOGGER.error(format, args);
    }
}
