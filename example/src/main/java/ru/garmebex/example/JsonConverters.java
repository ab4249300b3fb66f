/*
 * Converts ObjectArray values to and from JSON text with Gson, using a pair of recursive functions
 * that switch on ObjectType. encode turns a value into a JsonElement, and decode reads one back,
 * given the type it expects. The type of every nested value is written next to it, as the array's
 * "type" or a field's "type", so decode always knows how to read the next level. TO_JSON and
 * FROM_JSON are the public entry points, and both start at OBJECT_ARRAY.
 */
package ru.garmebex.example;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.processor.other.utils.ValueUtils;

/**
 * ObjectArray to JSON and back. An array is {"type":T,"values":[...]}; an element is a list of
 * {"name","type","value"}; bytes are Base64; in a VALUE_ANY array each value is {"type","value"}.
 */
public final class JsonConverters {
    /**
     * Without this option Gson throws on toJson for NaN or Infinity; with it, those values are
     * written as bare tokens.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public static final Function<ObjectArray, String> TO_JSON = a -> GSON.toJson(encode(ObjectType.OBJECT_ARRAY, a));
    /**
     * The top level must be an array object; a JSON null literal decodes to a null ObjectArray.
     */
    public static final Function<String, ObjectArray> FROM_JSON = s -> (ObjectArray) decode(ObjectType.OBJECT_ARRAY, JsonParser.parseString(s));

    private JsonConverters() {
    }

    /**
     * A null becomes JSON null whatever the type, so null array entries and null field values come
     * back as null.
     */
    private static JsonElement encode(ObjectType type, Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        switch (type) {
            case STRING: return new JsonPrimitive((String) v);
            case BOOLEAN: return new JsonPrimitive((Boolean) v);
            // Base64 keeps raw bytes inside a JSON string, e.g. the bytes {1,2,3} become "AQID".
            case BYTES: return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) v));
            case OBJECT_ARRAY: {
                ObjectArray a = (ObjectArray) v;
                JsonArray values = new JsonArray();
                for (int i = 0; i < a.size(); i++) {
                    // Each value is encoded with the array's element type, not its own, so in a
                    // VALUE_ANY array every value goes through typed and gets its own tag.
                    values.add(encode(a.getType(), a.get(i)));
                }
                JsonObject o = new JsonObject();
                o.addProperty("type", a.getType().name());
                o.add("values", values);
                return o;
            }
            // An element becomes a bare JSON array of field objects that carry name, type and
            // value, so the field order is kept.
            case OBJECT_ELEMENT: {
                JsonArray fields = new JsonArray();
                for (ObjectField f : ((ObjectElement) v).getFields()) {
                    JsonObject o = typed(f.getType(), f.getValue());
                    o.addProperty("name", f.getName());
                    fields.add(o);
                }
                return fields;
            }
            case VALUE_ANY: return typed(typeOf(v), v);
            // The numeric types fall through to here, and their values must be Numbers for the
            // cast; Gson writes them as JSON numbers.
            default: return new JsonPrimitive((Number) v);
        }
    }

    /**
     * Wraps a value as {"type","value"} so that the reader learns the type before it decodes the
     * value; used for element fields and VALUE_ANY entries.
     */
    private static JsonObject typed(ObjectType type, Object v) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type.name());
        o.add("value", encode(type, v));
        return o;
    }

    private static ObjectType typeOf(Object v) {
        // Elements are checked first. Other values take their type from ValueUtils, mapped by
        // constant name, so the names must exist in ObjectType or valueOf throws.
        return v instanceof ObjectElement ? ObjectType.OBJECT_ELEMENT : ObjectType.valueOf(ValueUtils.getValueType(v).name());
    }

    /**
     * The mirror of encode: type says how to read j. A missing node and a JSON null both give
     * null, so a field without "value" decodes as null.
     */
    private static Object decode(ObjectType type, JsonElement j) {
        if (j == null || j.isJsonNull()) {
            return null;
        }
        switch (type) {
            case STRING: return j.getAsString();
            case BYTE: return j.getAsByte();
            case SHORT: return j.getAsShort();
            case INTEGER: return j.getAsInt();
            case LONG: return j.getAsLong();
            case FLOAT: return j.getAsFloat();
            case DOUBLE: return j.getAsDouble();
            case BIG_INTEGER: return j.getAsBigInteger();
            case BIG_DECIMAL: return j.getAsBigDecimal();
            case BOOLEAN: return j.getAsBoolean();
            case BYTES: return Base64.getDecoder().decode(j.getAsString());
            case OBJECT_ARRAY: {
                JsonObject o = j.getAsJsonObject();
                // The element type comes from the JSON itself, not from the caller, so a nested
                // array of another type decodes with its own type.
                ObjectType elementType = ObjectType.valueOf(o.get("type").getAsString());
                List<Object> values = new ArrayList<>();
                // Values are decoded in order, so positions match those of the encoded array.
                o.getAsJsonArray("values").forEach(e -> values.add(decode(elementType, e)));
                return new ObjectArray(values, elementType);
            }
            case OBJECT_ELEMENT: {
                List<ObjectField> fields = new ArrayList<>();
                j.getAsJsonArray().forEach(e -> {
                    JsonObject f = e.getAsJsonObject();
                    ObjectType t = ObjectType.valueOf(f.get("type").getAsString());
                    fields.add(new ObjectField(f.get("name").getAsString(), t, decode(t, f.get("value"))));
                });
                return new ObjectElement(fields);
            }
            // Reached for VALUE_ANY and for any type not listed above: it reads the stored tag and
            // decodes by it, e.g. {"type":"INTEGER","value":5} gives the Integer 5.
            default: { // VALUE_ANY
                JsonObject o = j.getAsJsonObject();
                ObjectType t = ObjectType.valueOf(o.get("type").getAsString());
                return decode(t, o.get("value"));
            }
        }
    }
}
