/* Stands in for the embedding application's storage: drawings (shapes) kept in memory. */
package ru.garmebex.example.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ShapeExtTools;

/**
 * Both maps are public and no method here writes to them, so whoever holds the instance fills them
 * directly; the methods below only read.
 */
public class ShapeTools implements ShapeExtTools {
    /** Shape of each configuration, by configuration id. */
    public final Map<Long, ObjectElement> shapes = new ConcurrentHashMap<>();
    /** Decoration shapes of each container, by container id. */
    public final Map<Long, List<ObjectElement>> decorations = new ConcurrentHashMap<>();
    private final ConfigurationTools configurations;

    public ShapeTools(ConfigurationTools configurations) {
        this.configurations = configurations;
    }

    /** Shapes of the container's configurations. */
    public ObjectArray getAllShapes(IContainerBean container) {
        List<ObjectElement> result = new ArrayList<>();
        // Configurations with no shape are skipped, so the array may hold fewer elements than the
        // container has configurations; the order follows configurations.find.
        configurations.find(container).forEach(c -> find(c).ifPresent(result::add));
        return new ObjectArray(result, ObjectType.OBJECT_ELEMENT);
    }

    public ObjectArray getAllDecorationShapes(IContainerBean container) {
        // An unknown container id gives an empty array, never null.
        return new ObjectArray(decorations.getOrDefault(container.getId(), List.of()), ObjectType.OBJECT_ELEMENT);
    }

    public Optional<ObjectElement> find(IModuleConfigurationBean configuration) {
        return Optional.ofNullable(shapes.get(configuration.getId()));
    }
}
