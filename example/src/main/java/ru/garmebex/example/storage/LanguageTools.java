/* Stands in for the embedding application's storage: the command text (SMCL) of each container, kept in memory. */
package ru.garmebex.example.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.ext.LanguageExtTools;

/** No interpreter here: executed commands are stored per container and printed back. */
public class LanguageTools implements LanguageExtTools {
    /**
     * Text per container id; ConcurrentHashMap rejects a null id.
     */
    private final Map<Long, String> texts = new ConcurrentHashMap<>();

    public void executeCommands(String commands, IContainerBean container) {
        // merge appends atomically per container: the first text is stored as is, later ones after
        // a line break, so "A" then "B" gives "A\nB".
        texts.merge(container.getId(), commands, (a, b) -> a + "\n" + b);
    }

    public String printCommands(IContainerBean container, boolean ordered) {
        // ordered is not read; a container that ran nothing gives an empty string.
        return texts.getOrDefault(container.getId(), "");
    }
}
