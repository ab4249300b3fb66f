/*
 * Checks that the path text the container, configuration, setting, variable, execution-context,
 * context-source and filter services build with genPath is read back by their findByPath methods
 * to the same bean. It also checks that unknown names or indexes past the end give an empty
 * Optional, and that null beans or paths missing a needed part raise ArgumentException. Each test
 * builds its own tree under the Fixture root. The absolute form starts at "root", and "::" divides
 * the container part from the configuration part. A relative form is taken against a base
 * container, where "__" steps up one parent.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.example.storage.ValueBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.ModuleValueType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;

/** genPath / findByPath round trips and the error paths of the path parsers. */
class PathsTest {

    /** Containers: absolute, relative and "__" (parent) paths, also after a move by update; unknown names give empty. */
    @Test
    void containerPaths() {
        try (Fixture f = new Fixture()) {
            ContainerService cs = f.p.getContainerService();
            // The tree is root holding a and x, and a holding b, so a and x are siblings and b is
            // two levels below root.
            IContainerBean a = cs.create(f.root, "a", true), b = cs.create(a, "b", true), x = cs.create(f.root, "x", true);
            // Each pair is {target, base}, and a null base asks for the absolute path. The
            // expected list shows that a relative path is given only when base and target lie on
            // one line of ancestors: for the siblings a and x the text is the absolute "root.a::".
            // A container path always ends in "::" because it names no configuration.
            IContainerBean[][] pairs = {{b, null}, {b, f.root}, {f.root, b}, {a, b}, {a, x}};
            assertEquals(List.of("root.a.b::", "a.b::", "__.__::", "__::", "root.a::"),
                    Stream.of(pairs).map(t -> cs.genPath(t[0], t[1])).toList());
            for (IContainerBean[] t : pairs) {
                // Round trip: the text made for each pair is resolved against the same base and
                // must give back the target.
                assertEquals(Optional.of(t[0]), cs.findByPath(cs.genPath(t[0], t[1]), t[1]));
            }
            // The parser also takes mixed walks that genPath never produces: from b, "__" twice
            // reaches root and "x" then goes down to x.
            assertEquals(Optional.of(x), cs.findByPath("__.__.x", b));
            // The move goes through a copy made for change and update, and the lookups below must
            // see the new parent.
            IContainerBean moved = x.getCopyForChange();
            moved.setParentId(a.getId());
            cs.update(moved);
            assertEquals(Optional.of(moved), cs.findByPath("root.a.x", null));
            // Once x has moved under a, its old absolute path no longer resolves.
            assertEquals(Optional.empty(), cs.findByPath("root.x", null));
            // "__" has nothing to climb from the absolute start or from root itself, so both
            // lookups give empty instead of throwing.
            assertEquals(Optional.empty(), cs.findByPath("__", null));
            assertEquals(Optional.empty(), cs.findByPath("__", f.root));
            assertThrows(ArgumentException.class, () -> cs.genPath(null, null));
        }
    }

    /** Configurations, settings and variables: "R.A::cfg" and "R.A::cfg.key"; unknown names give empty; a container's own path has no name. */
    @Test
    void configurationPaths() {
        try (Fixture f = new Fixture()) {
            // Setting k is declared for the Scripted module before any configuration is made here,
            // and the setting lookup below expects configuration c to carry it.
            f.example.definitionSettings.add(new ValueBean("Scripted", "k", ValueType.LONG, 1L, ModuleValueType.DEFAULT));
            ModuleConfigurationService mcs = f.p.getModuleConfigurationService();
            IContainerBean a = f.p.getContainerService().create(f.root, "a", true);
            IModuleConfigurationBean top = f.cfg("t", Fixture.Scripted.class);
            // c is created like t and then moved into a, so its path must follow the move. The
            // expected "t" shows that a configuration seen from its own container is named without
            // "::".
            IModuleConfigurationBean cfg = mcs.move(f.cfg("c", Fixture.Scripted.class), a);
            assertEquals(List.of("root.a::c", "a::c", "t"), List.of(mcs.genPath(cfg, null), mcs.genPath(cfg, f.root), mcs.genPath(top, f.root)));
            assertEquals(Optional.of(cfg), mcs.findByPath("root.a::c", null));
            assertEquals(Optional.of(cfg), mcs.findByPath("a::c", f.root));
            assertEquals(Optional.of(top), mcs.findByPath("t", f.root));
            // From a, "__::t" climbs to root and then takes configuration t there.
            assertEquals(Optional.of(top), mcs.findByPath("__::t", a));
            // t lives in root, not in a, so naming it under a gives empty.
            assertEquals(Optional.empty(), mcs.findByPath("root.a::t", null));
            assertEquals(Optional.empty(), mcs.findByPath("root.z::c", null));
            // A container path such as "root.a::" has an empty configuration name. Passed to the
            // configuration parser it throws rather than giving empty.
            assertThrows(ArgumentException.class, () -> mcs.findByPath(f.p.getContainerService().genPath(a, null), null));

            ModuleConfigurationSettingService ss = f.p.getModuleConfigurationSettingService();
            IModuleConfigurationSettingBean k = ss.findOne(cfg, "k").orElseThrow();
            // A setting's path is its configuration's path plus ".key".
            assertEquals("root.a::c.k", ss.genPath(k, null));
            assertEquals(Optional.of(k), ss.findByPath("a::c.k", f.root));
            assertEquals(Optional.empty(), ss.findByPath("root.a::c.z", null));
            // An unknown configuration name in a setting path gives empty, like an unknown key.
            assertEquals(Optional.empty(), ss.findByPath("root.a::z.k", null));

            ModuleConfigurationVariableService vs = f.p.getModuleConfigurationVariableService();
            vs.createOrChange(top, Map.of("v", 1));
            IModuleConfigurationVariableBean v = vs.findOne(top, "v").orElseThrow();
            assertEquals("t.v", vs.genPath(v, f.root));
            // A variable of t, which sits in root, is found through the absolute "root::t.v".
            assertEquals(Optional.of(v), vs.findByPath("root::t.v", null));
            assertEquals(Optional.empty(), vs.findByPath("root::t.z", null));
            assertThrows(ArgumentException.class, () -> mcs.genPath(null, null));
        }
    }

    /** Contexts, nested and moved sources ("R::cfg.ec.2.0") and filters ("...2.0.1"); indexes past the end give empty. */
    @Test
    void contextPaths() {
        try (Fixture f = new Fixture()) {
            ExecutionContextService ecs = f.p.getExecutionContextService();
            ContextSourceService css = f.p.getContextSourceService();
            SourceFilterService sfs = f.p.getSourceFilterService();
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            // The expected "c.e.run" shows that with the last genPath flag set to true the "run"
            // text given here is added as one more segment.
            IExecutionContextBean ec = ecs.create(cfg, "e", "run", List.of(), List.of(), List.of(), -1, TriggerType.ON_DEMAND, 0, LoggerType.INHERITED, true);
            assertEquals(List.of("root::c.e", "c.e.run"), List.of(ecs.genPath(ec, null, false), ecs.genPath(ec, f.root, true)));
            assertEquals(Optional.of(ec), ecs.findByPath("root::c.e", null));
            assertEquals(Optional.of(ec), ecs.findByPath("c.e", f.root));
            assertEquals(Optional.empty(), ecs.findByPath("root::c.z", null));
            // "root::c" names no context after the configuration, so it throws instead of giving
            // empty.
            assertThrows(ArgumentException.class, () -> ecs.findByPath("root::c", null));
            // findOrCreateByPath creates nothing when the configuration is unknown.
            assertEquals(Optional.empty(), ecs.findOrCreateByPath("root::z.n", null));
            // Here the context is made because c exists. The find check that follows shows that it
            // comes after e in c, and the second call gets back the same n instead of adding
            // another.
            IExecutionContextBean n = ecs.findOrCreateByPath("root::c.n", null).orElseThrow();
            assertEquals(List.of("e", "n"), ecs.find(cfg).stream().map(IExecutionContextBean::getName).toList());
            assertEquals(Optional.of(n), ecs.findOrCreateByPath("root::c.n", null));

            // The context e gets sources at indexes 0, 1 and 2. A source's path segment is its
            // position, not a name.
            for (int i = 0; i < 3; i++) {
                f.source(ec, i);
            }
            IContextSourceBean parent = css.find(ec).get(2);
            // A fourth source is made in e and moved, with no parent, into n. It becomes n's first
            // source, "n.0", and e again holds only 0 to 2, so "e.3" gives empty.
            IContextSourceBean moved = css.move(f.source(ec, 3), null, n);
            assertEquals("root::c.n.0", css.genPath(moved, null));
            assertEquals(Optional.empty(), css.findByPath("root::c.e.3", null));
            // The child hangs under source 2 of e. Nested indexes count within the parent, so its
            // path is "2.0".
            IContextSourceBean child = css.create(ec, SourceType.MULTIPART, parent, null, null, false, null, null, null, null, null);
            assertEquals(List.of("root::c.e.2.0", "c.e.2"), List.of(css.genPath(child, null), css.genPath(parent, f.root)));
            assertEquals(Optional.of(child), css.findByPath("root::c.e.2.0", null));
            assertEquals(Optional.of(child), css.findByPath("c.e.2.0", f.root));
            // A path that starts with "root::" resolves the same with a non-null base.
            assertEquals(Optional.of(child), css.findByPath("root::c.e.2.0", f.root));
            // Source 2 has only one child, so index 1 is past the end and gives empty.
            assertEquals(Optional.empty(), css.findByPath("root::c.e.2.1", null));
            assertEquals(Optional.empty(), css.findByPath("root::c.z.0", null));

            sfs.createNumber(child, null, 0, 1);
            // The second filter on the child takes index 1, after the filter made just before it
            // at index 0.
            ISourceFilterBean filter = sfs.createNumber(child, null, 2, 3);
            assertEquals("c.e.2.0.1", sfs.genPath(filter, f.root));
            assertEquals(Optional.of(filter), sfs.findByPath("root::c.e.2.0.1", null));
            assertEquals(Optional.empty(), sfs.findByPath("root::c.e.2.0.2", null));
            // The filter lookup first needs source "2.1", which is missing, so the result is empty
            // before any filter index is read.
            assertEquals(Optional.empty(), sfs.findByPath("root::c.e.2.1.0", null));
            // The message of the ArgumentException ends with the argument name "contextSource".
            assertTrue(assertThrows(ArgumentException.class, () -> css.genPath(null, null)).getMessage().endsWith("contextSource"));
        }
    }
}
