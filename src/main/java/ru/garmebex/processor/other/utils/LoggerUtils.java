/*
 * Writes log lines tagged with thread, module configuration and execution context ids, filtered by
 * a level taken from the context first, then the module, then INFO. Each level method compares
 * ordinals against the resolved level and forwards to a shared LoggerObj using a fixed
 * pipe-separated format; the force variant skips this filter.
 */
package ru.garmebex.processor.other.utils;

import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;

public class LoggerUtils {
    private final static LoggerObj logger = new LoggerObj(LoggerUtils.class);

    /**
     * The context wins unless it is null or INHERITED, then the module under the same rule, else
     * INFO; e.g. context INHERITED and module DEBUG resolves to DEBUG.
     */
    private static LoggerType getLoggerType(IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean) {
        return executionContextBean != null && executionContextBean.getLoggerType() != LoggerType.INHERITED
                ? executionContextBean.getLoggerType()
                : moduleConfigurationBean != null && moduleConfigurationBean.getLoggerType() != LoggerType.INHERITED
                ? moduleConfigurationBean.getLoggerType()
                : LoggerType.INFO;
    }

    public static void loggerTrace(IIdGet executionThreadBean, IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String text) {
        // Logs only when the resolved level's ordinal is at least TRACE's, so the order of the
        // LoggerType constants decides which levels include others.
        if (LoggerUtils.getLoggerType(moduleConfigurationBean, executionContextBean).ordinal() < LoggerType.TRACE.ordinal()) {
            return;
        }

        // executionThreadBean and moduleConfigurationBean must be non-null here, even though level
        // resolution tolerates a null module; a null context logs -1 as its id.
        logger.trace("| {} | {} | {} | {}", executionThreadBean.getId(), moduleConfigurationBean.getId(), executionContextBean != null ? executionContextBean.getId().longValue() : -1L, text);
    }

    public static void loggerDebug(IIdGet executionThreadBean, IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String text) {
        if (LoggerUtils.getLoggerType(moduleConfigurationBean, executionContextBean).ordinal() < LoggerType.DEBUG.ordinal()) {
            return;
        }

        // Takes the same arguments and null rules as the trace variant; only the threshold
        // constant and the target level differ.
        logger.debug("| {} | {} | {} | {}", executionThreadBean.getId(), moduleConfigurationBean.getId(), executionContextBean != null ? executionContextBean.getId().longValue() : -1L, text);
    }

    public static void loggerInfo(IIdGet executionThreadBean, IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String text) {
        if (LoggerUtils.getLoggerType(moduleConfigurationBean, executionContextBean).ordinal() < LoggerType.INFO.ordinal()) {
            return;
        }

        logger.info("| {} | {} | {} | {}", executionThreadBean.getId(), moduleConfigurationBean.getId(), executionContextBean != null ? executionContextBean.getId().longValue() : -1L, text);
    }

    public static void loggerWarn(IIdGet executionThreadBean, IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String text) {
        if (LoggerUtils.getLoggerType(moduleConfigurationBean, executionContextBean).ordinal() < LoggerType.WARN.ordinal()) {
            return;
        }

        logger.warn("| {} | {} | {} | {}", executionThreadBean.getId(), moduleConfigurationBean.getId(), executionContextBean != null ? executionContextBean.getId().longValue() : -1L, text);
    }

    public static void loggerError(IIdGet executionThreadBean, IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String text) {
        if (LoggerUtils.getLoggerType(moduleConfigurationBean, executionContextBean).ordinal() < LoggerType.ERROR.ordinal()) {
            return;
        }

        logger.error("| {} | {} | {} | {}", executionThreadBean.getId(), moduleConfigurationBean.getId(), executionContextBean != null ? executionContextBean.getId().longValue() : -1L, text);
    }

    /**
     * Bypasses the level check used by loggerWarn, so its output does not depend on the configured
     * logger type.
     */
    public static void loggerWarnForce(IIdGet executionThreadBean, IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String text) {
        logger.warn("| {} | {} | {} | {}", executionThreadBean.getId(), moduleConfigurationBean.getId(), executionContextBean != null ? executionContextBean.getId().longValue() : -1L, text);
    }
}
