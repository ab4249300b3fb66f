package ru.garmebex.processor.ext;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * Interface for <b>LanguageService</b> that contains section for execute language.
 *
 */
public interface LanguageExtTools {
    /**
     * Commands arrive as one string and are applied within the given container.
     */
    void executeCommands(String commands, IContainerBean container);

    String printCommands(IContainerBean container, boolean ordered);
}
