/*
 * Id contract with a settable id and a public clone.
 */
package ru.garmebex.processor.dto;

public interface IId extends IIdGet, Cloneable {
    void setId( Long id );
    /**
     * Object.clone is protected, so redeclaring it here lets callers holding an IId clone the
     * object without casting.
     */
    Object clone()
            throws CloneNotSupportedException;
}
