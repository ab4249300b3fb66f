package ru.garmebex.processor.enumeration;

/**
 * Describe type of managing.
 */
public enum HandlerDataGetType {
    /**
     * valueOf() matches these names exactly, so renaming a constant breaks lookups by name.
     */
    ALL,
    LAST,
    LAST_ALWAYS,
    COUNT
}
