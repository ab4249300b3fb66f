/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import ru.garmebex.api.enumeration.ObjectType;

/**
 * Named field of an ObjectElement: an ObjectType plus a value of that type, or null.
 */
public class ObjectField {

    private final String name;

    private ObjectType type;

    private Object value;

    public ObjectField(String name, ObjectType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ObjectType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Takes the value and the ObjectType of the same name as its ValueType.
     */
    public void setValue(IValue value) {
        this.type = ObjectType.valueOf(value.getType().name());
        this.value = value.getValue();
    }

    /**
     * True unless the field holds an ObjectArray or an ObjectElement.
     */
    public boolean isSimple() {
        return type != ObjectType.OBJECT_ARRAY && type != ObjectType.OBJECT_ELEMENT;
    }

    ObjectField copy() {
        return new ObjectField(name, type, ObjectArray.copyOf(value));
    }
}
