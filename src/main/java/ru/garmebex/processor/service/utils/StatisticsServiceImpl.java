/*
 * Holds the trigger-scheduler counter in an AtomicLong starting at 1, so concurrent reads and
 * increments need no locks; the increment returns the value before advancing.
 */
package ru.garmebex.processor.service.utils;

import java.util.concurrent.atomic.AtomicLong;

public class StatisticsServiceImpl implements StatisticsService {

    private final AtomicLong counter = new AtomicLong(1);

    @Override
    public Long getAndIncrementTriggerSchedulerCounter() {
        return counter.getAndIncrement();
    }

    @Override
    public Long getTriggerSchedulerCounter() {
        return counter.get();
    }
}
