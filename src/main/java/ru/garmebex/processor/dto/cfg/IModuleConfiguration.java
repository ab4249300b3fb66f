/*
 * Extends the module IConfiguration with a Long id.
 */
package ru.garmebex.processor.dto.cfg;

import ru.garmebex.processor.dto.module.IConfiguration;

public interface IModuleConfiguration extends IConfiguration {
    Long getId();
}
