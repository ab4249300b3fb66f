package ru.garmebex.processor.ext;

/**
 * Interface for <b>LoggerService</b> that contains section for logging work of system.
 *
 */
public interface LoggerExtTools {

    /**
     * Log error message.
     *
     * @param clazz Class from logging
     * @param msg Log the message
     * @param argArray Object array variables from log messages
     */
    void error(Class<?> clazz, String msg, Object... argArray);

    /**
     * Log warn message.
     *
     * @param clazz Class from logging
     * @param msg Log the message
     * @param argArray Object array variables from log messages
     */
    void warn(Class<?> clazz, String msg, Object... argArray);

    /**
     * Log information message.
     *
     * @param clazz Class from logging
     * @param msg Log the message
     * @param argArray Object array variables from log messages
     */
    void info(Class<?> clazz, String msg, Object... argArray);

    /**
     * Log debug message.
     *
     * @param clazz Class from logging
     * @param msg Log the message
     * @param argArray Object array variables from log messages
     */
    void debug(Class<?> clazz, String msg, Object... argArray);

    /**
     * Log trace message.
     *
     * @param clazz Class from logging
     * @param msg Log the message
     * @param argArray Object array variables from log messages
     */
    void trace(Class<?> clazz, String msg, Object... argArray);
}
