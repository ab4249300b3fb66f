/*
 * Adds a path getter to the API file tool, for code inside the processor package.
 */
package ru.garmebex.processor.dto;

import ru.garmebex.api.tools.FileTool;

public interface FileToolPrivate extends FileTool{
    String getPath();
}
