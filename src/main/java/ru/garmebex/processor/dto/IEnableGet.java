/*
 * Read access to the Boolean enable flag; the wrapper type allows null.
 */
package ru.garmebex.processor.dto;

public interface IEnableGet {
    Boolean getEnable();
}
