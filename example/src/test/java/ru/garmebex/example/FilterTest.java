/*
 * Checks the source filter kinds by their output. A producer configuration emits one fixed list,
 * and a consumer reads it through one source per filter set, turning each source's messages into a
 * string. read returns those strings in source order, so each expected entry pairs with one filter
 * set. plain flattens object arrays and elements first, so object results compare as nested lists.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.garmebex.api.enumeration.CommandType.EXECUTE;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.service.cfg.SourceFilterService;

/** The source filter rules that a module's getMessages rests on (C9, M1). */
class FilterTest {

    /** A context of configuration "p" that has run once, emitting the values as one action. */
    static IExecutionContextBean producer(Fixture f, List<Object> values) {
        // The list's items come out as separate messages of one action, so filters see each item
        // on its own.
        IModuleConfigurationBean p = f.cfg("p", (c, e) -> e.addMessage(values));
        IExecutionContextBean ec = f.ec(p, "p");
        f.run(p, ec, EXECUTE);
        return ec;
    }

    /**
     * Runs a consumer with one source per filter set, reading the producer's configuration, or its
     * context when byContext; returns what getMessages gave for each source.
     */
    @SafeVarargs
    static List<Object> read(Fixture f, IExecutionContextBean prod, boolean byContext, Consumer<IContextSourceBean>... filterSets) {
        // The consumer's script ties result i to source i: that source's messages, converted by
        // plain and printed, become the i-th DATA value.
        IModuleConfigurationBean c = f.cfg("c", (t, e) -> IntStream.range(0, e.countSource())
                .forEach(i -> e.addMessage(plain(ModuleJobsTest.values(e.getMessages(i))).toString())));
        IExecutionContextBean ec = f.ec(c, "c");
        for (Consumer<IContextSourceBean> filters : filterSets) {
            // By context, the source points at the producer context; otherwise it points at the
            // producer's configuration, found by the context's configuration id.
            filters.accept(f.p.getContextSourceService().create(ec, byContext ? SourceType.EXECUTION_CONTEXT : SourceType.MODULE_CONFIGURATION,
                    null, byContext ? prod : null, byContext ? null : f.p.getModuleConfigurationService().findOne(prod.getConfigurationId()).get(),
                    false, null, null, SourceGetType.ALL, 0, null));
        }
        // Running the consumer once evaluates every source, and Fixture.data keeps the strings in
        // order.
        return Fixture.data(f.run(c, ec, EXECUTE));
    }

    /** Object arrays and elements as lists, element fields as "name=value". */
    static Object plain(Object v) {
        if (v instanceof ObjectArray) {
            // ObjectArray is indexed, so it is copied through get(i) into a list.
            v = IntStream.range(0, ((ObjectArray) v).size()).mapToObj(((ObjectArray) v)::get).collect(Collectors.toList());
        }
        if (v instanceof ObjectElement) {
            v = ((ObjectElement) v).getFields().stream().map(x -> x.getName() + "=" + x.getValue()).collect(Collectors.toList());
        }
        // Lists are walked recursively, so elements inside an array also become field lists.
        return v instanceof List ? ((List<?>) v).stream().map(FilterTest::plain).collect(Collectors.toList()) : v;
    }

    /** A POSITION filter on messages. */
    static Consumer<IContextSourceBean> pos(SourceFilterService fs, int period, int count, int offset, Integer... ranges) {
        // The false flag applies the ranges to messages; objectFilters passes true to pick
        // elements of an object array instead.
        return s -> fs.createPosition(s, false, Arrays.asList(ranges), period, count, offset);
    }

    /** POSITION: ranges, negative and single indexes, windows of a period, an offset, one past the end; filters combine as a union. */
    @Test
    void positionFilters() {
        try (Fixture f = new Fixture()) {
            SourceFilterService fs = f.p.getSourceFilterService();
            IExecutionContextBean prod = producer(f, List.of(0, 1, 2, 3, 4, 5, 6, 7, 8));
            // Over 0..8: (1, 3) is inclusive, and -1 counts from the end, so (-1, -3) is 6..8. A
            // null end takes one index, so 2 and -1 give [2, 8], and 20 adds nothing. Period 3
            // picks index 0 of each window, and count 2 keeps two windows. With period 3, offset 1
            // gives only 1 and 4. Offset 2 skips 0 and 1, so 0, 1 and -1 give 2, 3 and 8. Two
            // filters on one source give the union, 0 and 8. Offset 20 leaves nothing.
            assertEquals(List.of("[1, 2, 3]", "[6, 7, 8]", "[1, 2, 3, 4, 5, 6, 7]", "[2, 8]", "[0, 3, 6]", "[0, 3]", "[1, 4]",
                    "[2, 3, 8]", "[0, 8]", "[]"), read(f, prod, true,
                    pos(fs, 0, 0, 0, 1, 3),
                    pos(fs, 0, 0, 0, -1, -3),
                    pos(fs, 0, 0, 0, 1, -2),
                    pos(fs, 0, 0, 0, 2, null, -1, null, 20, null),
                    pos(fs, 3, 0, 0, 0, null),
                    pos(fs, 3, 2, 0, 0, null),
                    pos(fs, 3, 0, 1, 0, null),
                    pos(fs, 0, 0, 2, 0, 1, -1, null),
                    pos(fs, 0, 0, 0, 0, null).andThen(pos(fs, 0, 0, 0, -1, null)),
                    pos(fs, 0, 0, 20, 0, null)));
        }
    }

    /** NUMBER keeps an inclusive range; STRING_EQUAL and STRING_CONTAIN keep matches or, with false, the rest. */
    @Test
    void valueFilters() {
        try (Fixture f = new Fixture()) {
            SourceFilterService fs = f.p.getSourceFilterService();
            IExecutionContextBean prod = producer(f, List.of("apple", "banana", 1, 5, 10, "cherry"));
            // NUMBER bounds are inclusive and apply to numbers only: 1 and 5 pass, 10 fails, and
            // strings drop out.
            Consumer<IContextSourceBean> number = s -> fs.createNumber(s, null, 1, 5);
            Consumer<IContextSourceBean> banana = s -> fs.createStringEquals(s, null, true, "banana");
            // With false, STRING_EQUAL and STRING_CONTAIN keep the other strings, apple and
            // cherry, but never the numbers. Two filters on one source keep the union in source
            // order: banana, 1, 5.
            assertEquals(List.of("[1, 5]", "[banana]", "[apple, cherry]", "[banana]", "[apple, cherry]", "[banana, 1, 5]"),
                    read(f, prod, false, number, banana,
                            s -> fs.createStringEquals(s, null, false, "banana"),
                            s -> fs.createStringContain(s, null, true, "an"),
                            s -> fs.createStringContain(s, null, false, "an"),
                            number.andThen(banana)));
        }
    }

    /** OBJECT_PATHS picks fields of object arrays; NUMBER, STRING_EQUAL by field and POSITION forObject pick elements. */
    @Test
    void objectFilters() {
        try (Fixture f = new Fixture()) {
            SourceFilterService fs = f.p.getSourceFilterService();
            // Element a has the fields name, n and t; element b lacks t.
            ObjectArray rows = new ObjectArray(new ObjectElement[]{
                    new ObjectElement(List.of(new ObjectField("name", ObjectType.STRING, "a"), new ObjectField("n", ObjectType.INTEGER, 1),
                            new ObjectField("t", ObjectType.STRING, "x"))),
                    new ObjectElement(List.of(new ObjectField("name", ObjectType.STRING, "b"), new ObjectField("n", ObjectType.INTEGER, 2)))});
            IExecutionContextBean prod = producer(f, List.of(rows, 5));
            // OBJECT_PATHS keeps the listed fields in the listed order and skips missing ones, so
            // b keeps only name. The plain value 5 is absent from every result.
            assertEquals(List.of("[[1, 2]]", "[[[t=x, name=a], [name=b]]]", "[[[name=b, n=2]]]", "[[[name=a, n=1, t=x]]]",
                    "[[[name=b, n=2]]]"), read(f, prod, false,
                    s -> fs.createObjectPaths(s, List.of("n")),
                    s -> fs.createObjectPaths(s, List.of("t", "name")),
                    s -> fs.createNumber(s, "n", 2, 2),
                    s -> fs.createStringEquals(s, "name", true, "a"),
                    s -> fs.createPosition(s, true, Arrays.asList(-1, null), 0, 0, 0)));
        }
    }
}
