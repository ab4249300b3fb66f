package ru.garmebex.processor.enumeration;

/**
 * Describe type of configuration logger.
 */
public enum LoggerType {
    /** Disable logging. */
    DISABLE,
    /** Only error message logging. */
    ERROR,
    /** Only warn, error message logging. */
    WARN,
    /** Only info, warn, error message logging. */
    INFO,
    /** Only debug, info, warn, error message logging. */
    DEBUG,
    /** Only trace, debug, info, warn, error message logging. */
    TRACE,
    /** Inherit value from system config. */
    INHERITED,
}
