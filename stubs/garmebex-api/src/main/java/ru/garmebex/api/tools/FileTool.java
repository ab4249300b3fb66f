/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.tools;

/**
 * Handle on a folder of the module, such as its home folder.
 */
public interface FileTool {
}
