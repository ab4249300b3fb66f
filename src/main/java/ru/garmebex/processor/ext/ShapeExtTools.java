package ru.garmebex.processor.ext;

import java.util.Optional;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * Interface for <b>ShapeService</b> that contains section for access to all shapes.
 *
 */
public interface ShapeExtTools {
    
    ObjectArray getAllShapes(IContainerBean container);

    /**
     * Decoration shapes are returned separately from those of getAllShapes.
     */
    ObjectArray getAllDecorationShapes(IContainerBean container);

    /**
     * Returns an empty Optional when the configuration has no shape.
     */
    Optional<ObjectElement> find(IModuleConfigurationBean moduleConfiguration);
}
