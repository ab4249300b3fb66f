/*
 * Per-class logging handle that forwards to one shared static LoggerExtTools; every call is
 * silently dropped while that tool is unset.
 */
package ru.garmebex.processor.other.utils;

import ru.garmebex.processor.ext.LoggerExtTools;

public class LoggerObj {
    /**
     * Each instance reads this at call time, so assigning it later also enables loggers that
     * already exist.
     */
    public static LoggerExtTools loggerExtTools = null;
    private final Class<?> cls;

    public LoggerObj(Class<?> cls) {
        // Passed to the tool as the source class of each message.
        this.cls = cls;
    }

    public void error(String msg, Object... args) {
        if (loggerExtTools != null)
            loggerExtTools.error(cls, msg, args);
    }

    public void warn(String msg, Object... args) {
        if (loggerExtTools != null)
            loggerExtTools.warn(cls, msg, args);
    }

    public void info(String msg, Object... args) {
        if (loggerExtTools != null)
            loggerExtTools.info(cls, msg, args);
    }

    public void debug(String msg, Object... args) {
        if (loggerExtTools != null)
            loggerExtTools.debug(cls, msg, args);
    }

    public void trace(String msg, Object... args) {
        if (loggerExtTools != null)
            loggerExtTools.trace(cls, msg, args);
    }
}
