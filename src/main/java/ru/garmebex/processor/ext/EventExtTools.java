package ru.garmebex.processor.ext;

/**
 * Interface for <b>EventService</b> that contains section for access Events.
 *
 */
public interface EventExtTools {

    

    /**
     * Publish a system Event.
     *
     * @param event added system Event
     */
    void publishEvent(Object event);
}
