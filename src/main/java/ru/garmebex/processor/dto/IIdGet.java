/*
 * Read access to a record's Long id.
 */
package ru.garmebex.processor.dto;

public interface IIdGet {
    Long getId();
}
