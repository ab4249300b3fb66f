/* Stands in for the embedding application's storage (here its log): entries are printed to standard output. */
package ru.garmebex.example.storage;

import ru.garmebex.processor.ext.LoggerExtTools;

/** Prints "LEVEL Class: message" for entries at or above the chosen level; "{}" takes the next argument. */
public class LoggerTools implements LoggerExtTools {
    /**
     * Ordered from most to least severe; print compares levels by this order.
     */
    public enum Level { ERROR, WARN, INFO, DEBUG, TRACE }

    private final Level level;

    public LoggerTools(Level level) {
        this.level = level;
    }

    private void print(Level l, Class<?> cls, String msg, Object... args) {
        // An entry prints when its level comes no later than the chosen one: with INFO, ERROR,
        // WARN and INFO print and DEBUG and TRACE are dropped.
        if (l.compareTo(level) > 0) {
            return;
        }
        StringBuilder sb = new StringBuilder(l + " " + cls.getSimpleName() + ": ");
        int i = 0, from = 0, at;
        while ((at = msg.indexOf("{}", from)) >= 0) {
            // Each {} takes the next argument; spare placeholders stay as {} and spare arguments
            // are dropped, so "a {} b {}" with [1] prints "a 1 b {}".
            sb.append(msg, from, at).append(args != null && i < args.length ? args[i++] : "{}");
            from = at + 2;
        }
        // The text after the last placeholder is added once the loop ends.
        System.out.println(sb.append(msg.substring(from)));
    }

    public void error(Class<?> cls, String msg, Object... args) { print(Level.ERROR, cls, msg, args); }
    public void warn(Class<?> cls, String msg, Object... args) { print(Level.WARN, cls, msg, args); }
    public void info(Class<?> cls, String msg, Object... args) { print(Level.INFO, cls, msg, args); }
    public void debug(Class<?> cls, String msg, Object... args) { print(Level.DEBUG, cls, msg, args); }
    public void trace(Class<?> cls, String msg, Object... args) { print(Level.TRACE, cls, msg, args); }
}
