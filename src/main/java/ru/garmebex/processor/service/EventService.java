/*
 * Single entry point through which services publish event objects.
 */
package ru.garmebex.processor.service;

public interface EventService {

    void publishEvent(Object event);

}
