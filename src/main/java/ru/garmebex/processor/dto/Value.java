/*
 * Plain mutable implementation of IValueObject. It stores the type, the encoded bytes and the
 * decoded cache in fields. Each setter for type or bytes drops the cache, which keeps the cache
 * consistent with the bytes.
 */
package ru.garmebex.processor.dto;

import ru.garmebex.api.enumeration.ValueType;

public class Value implements IValueObject {

    /**
     * Defaults to STRING with no data, so a no-arg Value decodes from null bytes.
     */
    private  ValueType type = ValueType.STRING;
    private  byte[] data = null;
    private  Object dataObjectCache = null;


    public Value(){

    }

    /**
     * Encodes the value through setValueObject. If encoding returns null, the defaults remain.
     */
    public Value( ValueType type, Object value ){
        this();
        setValueObject( type ,value );
    }

    /**
     * Copy constructor. It copies the type when non-null and makes a fresh copy of the byte array,
     * so the two instances don't share bytes. The cache is not copied, so the first getValue here
     * decodes again.
     */
    public Value( Value obj ){
        this();

        if( obj.getType() != null ){
            this.type = obj.getType();
        }

        if( obj.getData() != null ) {
            this.data = new byte[obj.getData().length];
            System.arraycopy( obj.data, 0, this.data, 0, obj.data.length);
        }
    }


    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public void setType(ValueType valueType) {
        this.type=valueType;
        dataObjectCache = null;
    }

    /**
     * Returns the internal array itself, so changes to it bypass the cache reset in setData.
     */
    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * Stores the given array reference and clears the cache so the next getValue decodes it.
     */
    @Override
    public void setData(byte[] mainValue) {
        this.data = mainValue;
        dataObjectCache = null;
    }


    @Override
    public Object getDataObjectCache() {
        return dataObjectCache;
    }

    /**
     * Sets the cache without touching type or bytes. Callers must keep it matching the data.
     */
    @Override
    public void setDataObjectCache(Object dataObjectCache) {
        this.dataObjectCache = dataObjectCache;
    }
}
