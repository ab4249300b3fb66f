/*
 * Typed value held as a ValueType plus an encoded byte array, with a decoded object cached next to
 * them. Writers go through setValueObject, which encodes via ValueUtils, stores type and bytes,
 * then caches the original object. getValue returns the cache or decodes the bytes on first use.
 * The implementer supplies the storage and decides when the cache is cleared.
 */
package ru.garmebex.processor.dto;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.other.utils.ValueUtils;

public interface IValueObject extends IValue {

    void setType(ValueType t);

    byte[] getData();
    void setData(byte[] mainValue);

    Object getDataObjectCache();
    void setDataObjectCache(Object dataObjectCache);

    /**
     * Infers the type from the runtime value, then delegates to the typed overload.
     */
    default void setValueObject( Object value ){
        setValueObject( ValueUtils.getValueType( value ), value );
    }

    /**
     * Reads the other object's getValue, which may decode and fill that object's cache, and
     * encodes the result again.
     */
    default void setValueObject( Value valueObject ){
        setValueObject( valueObject.getType(), valueObject.getValue() );
    }

    default void setValueObject( ValueType valueType , Object value ){

        byte[] result = ValueUtils.valueToBytes( valueType, value );

        // If encoding yields null, the object keeps its previous type, bytes and cache unchanged.
        if ( result == null ) {
            return;
        }

        // Order matters. In Value, setType and setData both clear the cache, so the cache must be
        // set last or it would be wiped.
        setType( valueType );
        setData(result );
        setDataObjectCache( value );
    }

    /**
     * Lazy decode. A null cache triggers bytesToValue on getType and getData, and the result is
     * cached. If decoding yields null, it is retried on every call.
     */
    @Override
    default Object getValue() {
        Object dataObjectCache = getDataObjectCache();
        if( dataObjectCache != null ){
            return dataObjectCache;
        }
        dataObjectCache = ValueUtils.bytesToValue( getType(), getData() );
        setDataObjectCache( dataObjectCache );
        return dataObjectCache;
    }
}
