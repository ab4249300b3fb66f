/* Stands in for the embedding application's storage: the installed module definitions, kept in memory. */
package ru.garmebex.example.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.module.Module;
import ru.garmebex.api.tools.FileTool;
import ru.garmebex.processor.dto.FileToolPrivate;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;

public class DefinitionTools implements ModuleDefinitionExtTools {
    /**
     * ConcurrentHashMap rejects null keys and values, so adding a definition with a null name
     * throws NullPointerException.
     */
    private final Map<String, IModuleDefinitionBean> definitions = new ConcurrentHashMap<>();

    /** Installs a definition (replacing one of the same name). */
    public IModuleDefinitionBean add(IModuleDefinitionBean definition) {
        definitions.put(definition.getName(), definition);
        return definition;
    }

    /**
     * A new list each call; its order is the map's, not the order of adding.
     */
    public List<IModuleDefinitionBean> findAll() { return new ArrayList<>(definitions.values()); }

    public Optional<IModuleDefinitionBean> findOne(String name) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key; a null or
        // unknown name gives an empty Optional.
        return Optional.ofNullable(name == null ? null : definitions.get(name));
    }

    /** A new instance of the definition's class, loaded through its class loader. */
    public Module getInstance(IModuleDefinitionBean definition) {
        try {
            // Every call makes a new instance; forName with true runs static initialisers, and the
            // class needs a no-argument constructor that reflection can reach, else the failure is
            // wrapped below.
            return (Module) Class.forName(definition.getClassName(), true, definition.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create module " + definition.getName(), e);
        }
    }

    /** The module's home folder. */
    public FileTool getFileTool(IModuleDefinitionBean definition) {
        // The path is read once here and captured by the lambda.
        String path = definition.getHomeDirectory().getPath();
        // The cast makes the lambda implement FileToolPrivate, which must therefore have a single
        // abstract method.
        return (FileToolPrivate) () -> path;
    }

    /** Definitions are never changed on disk here. */
    public List<IModuleDefinitionBean> getChangedModules() { return List.of(); }

    public ObjectElement getInfo(IModuleDefinitionBean definition) {
        return new ObjectElement(List.of(new ObjectField("name", ObjectType.STRING, definition.getName()),
                new ObjectField("version", ObjectType.STRING, definition.getVer())));
    }
}
