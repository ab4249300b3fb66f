/*
 * Read-only view that exposes a name and an associated IModule.
 */
package ru.garmebex.processor.dto.module;

public interface IConfiguration {
   IModule getModule();
   String getName();

}
