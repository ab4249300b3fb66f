/*
 * Exposes a shared trigger-scheduler counter that can be read or advanced.
 */
package ru.garmebex.processor.service.utils;

public interface StatisticsService {
    Long getAndIncrementTriggerSchedulerCounter();
    Long getTriggerSchedulerCounter();
}
