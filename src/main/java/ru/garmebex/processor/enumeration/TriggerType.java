package ru.garmebex.processor.enumeration;

/**
 * Describe type of execute context.
 * <dl>
 *  <dt>ON_DEMAND</dt><dd>execute by demand.</dd>
 *  <dt>SYSTEM</dt><dd>execute by system flow.</dd>
 * </dl>
 */
public enum TriggerType {
    /**
     * ExecutionContextExtTools.create takes this trigger together with a period value.
     */
    ON_DEMAND,
    SYSTEM
}
