/*
 * Bundles the enable, date and removal mixins with setters for all of them, but no id.
 */
package ru.garmebex.processor.dto;

public interface ITools extends IEnable, IDate, IRemove {
}
