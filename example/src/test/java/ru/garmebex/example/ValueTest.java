/*
 * Checks that a value of each ValueType keeps its type, class and content through the byte
 * encoding of ValueUtils, the Value copy constructor, and a round trip through settings, variables
 * and static sources into a running module. Values are compared through their show text, which
 * makes arrays and ObjectArray comparable by content. A separate check covers how
 * StringUtils.split handles empty tokens.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.garmebex.api.enumeration.CommandType.EXECUTE;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.example.storage.ValueBean;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.ModuleValueType;
import ru.garmebex.processor.other.utils.StringUtils;
import ru.garmebex.processor.other.utils.ValueUtils;

/** Issue 3: values keep their type and content through the encoding and the services. */
class ValueTest {
    /** One value of each of the 12 ValueTypes, edge values where the text form could lose them. */
    static final List<Object> SAMPLES = List.of("é ✓;;x", (byte) -7, (short) -300, Integer.MIN_VALUE, Long.MAX_VALUE, -0.1f,
            Double.MIN_VALUE, new BigInteger("-123456789012345678901234567890"), new BigDecimal("1.50"), new byte[]{0, -1, 127},
            false, new ObjectArray(new ObjectElement[]{new ObjectElement(List.of(new ObjectField("b", ObjectType.BYTES, new byte[]{-2}),
                    new ObjectField("l", ObjectType.OBJECT_ARRAY, new ObjectArray(List.of(1L, 2L), ObjectType.LONG)),
                    new ObjectField("d", ObjectType.BIG_DECIMAL, new BigDecimal("0.10"))))}));

    /** Type, class and content of a value; ObjectArray as the example's JSON, which carries every element type. */
    static String show(ValueType type, Object v) {
        // A byte[] has no content-based toString or equals, so Arrays.toString is used; an
        // ObjectArray is written as JSON. The class name makes an Integer that comes back as a
        // Long fail the check.
        return type + " " + v.getClass().getSimpleName() + " " + (v instanceof byte[] ? Arrays.toString((byte[]) v)
                : v instanceof ObjectArray ? JsonConverters.TO_JSON.apply((ObjectArray) v) : v);
    }

    /** valueToBytes / bytesToValue, and Value decoding its bytes, give back every ValueType's value. */
    @Test
    void encodingRoundTripsEveryType() {
        try (Fixture f = new Fixture()) {
            // The list of sample types must equal ValueType.values() in order, so each of the
            // twelve types is covered exactly once.
            assertEquals(List.of(ValueType.values()), SAMPLES.stream().map(ValueUtils::getValueType).collect(Collectors.toList()));
            for (Object v : SAMPLES) {
                ValueType t = ValueUtils.getValueType(v);
                assertEquals(show(t, v), show(t, ValueUtils.bytesToValue(t, ValueUtils.valueToBytes(t, v))));
                // Builds a Value from type and object and copies it. The copy must decode back to
                // the same type and content.
                Value copy = new Value(new Value(t, v));
                assertEquals(show(t, v), show(copy.getType(), copy.getValue()));
            }
            // A String offered as INTEGER gives null bytes and a null value instead of an error.
            assertNull(ValueUtils.valueToBytes(ValueType.INTEGER, "5"));
            assertNull(new Value(ValueType.INTEGER, "5").getValue());
        }
    }

    /** StringUtils.split drops empty tokens, as the source path ".2.0" needs. */
    @Test
    void splitDropsEmptyTokens() {
        assertArrayEquals(new String[]{"2", "0"}, StringUtils.split(".2.0", "."));
        assertArrayEquals(new String[]{"a", "b"}, StringUtils.split("a..b.", "."));
    }

    /** A setting, a variable and a static source written through the services read back equal in a module. */
    @Test
    void servicesKeepValues() {
        try (Fixture f = new Fixture()) {
            // The Scripted module is set up through with(false, true, false, List.of()) before the
            // definition setting below is added.
            f.module(Fixture.Scripted.class).with(false, true, false, List.of());
            // s is declared as STRING, yet each loop pass below stores a sample of another type in
            // it.
            f.example.definitionSettings.add(new ValueBean("Scripted", "s", ValueType.STRING, "", ModuleValueType.DEFAULT));
            IModuleConfigurationBean cfg = f.cfg("keep", (c, e) -> {
                IValue s = c.getSetting("s").get();
                IValue v = c.getVariable("v").get();
                // Each loop pass adds one more source, so the last index, countSource() - 1, is
                // the one holding the current sample.
                IMessage m = e.getMessages(e.countSource() - 1).get(0).getMessages().get(0);
                e.addMessage(List.of(show(s.getType(), s.getValue()), show(v.getType(), v.getValue()), show(m.getType(), m.getValue())));
            });
            IExecutionContextBean ec = f.ec(cfg, "e");
            for (Object v : SAMPLES) {
                // On every pass the setting, the variable and a new static source all get the same
                // sample. The module must then report three equal show texts.
                f.p.getModuleConfigurationSettingService().changeValues(cfg, Map.of("s", v), false);
                f.p.getModuleConfigurationVariableService().createOrChange(cfg, Map.of("v", v));
                f.source(ec, v);
                assertEquals(Collections.nCopies(3, show(ValueUtils.getValueType(v), v)), Fixture.data(f.run(cfg, ec, EXECUTE)));
            }
        }
    }
}
