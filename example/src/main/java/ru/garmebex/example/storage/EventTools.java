/* Stands in for the embedding application's storage (here its event bus): records every event it is given. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.garmebex.processor.ext.EventExtTools;

public class EventTools implements EventExtTools {
    /** Events in the order they were published. */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public void publishEvent(Object event) { events.add(event); }
}
