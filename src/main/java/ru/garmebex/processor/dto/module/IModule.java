/*
 * Smallest module view, which exposes only a name string.
 */
package ru.garmebex.processor.dto.module;

public interface IModule {
    String getName();

}
