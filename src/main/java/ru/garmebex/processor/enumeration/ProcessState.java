/*
 * Lists four process states: CREATED, READY, ERROR and STOP.
 */
package ru.garmebex.processor.enumeration;

public enum ProcessState {
    CREATED,
    READY,
    ERROR,
    STOP,
}
