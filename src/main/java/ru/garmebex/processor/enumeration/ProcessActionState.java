package ru.garmebex.processor.enumeration;

/**
 * State of process action.
 */
public enum ProcessActionState {
    /**
     * There are only two states; a process action is either CREATE or PROCESSED.
     */
    CREATE,
    PROCESSED
}
