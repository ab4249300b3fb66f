/*
 * Adds a setter for the Boolean enable flag on top of IEnableGet.
 */
package ru.garmebex.processor.dto;

public interface IEnable extends IEnableGet{
    void setEnable( Boolean enable );
}
