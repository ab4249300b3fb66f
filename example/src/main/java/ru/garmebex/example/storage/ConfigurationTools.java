/* Stands in for the embedding application's storage: module configurations kept in memory. */
package ru.garmebex.example.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;

/**
 * Keeps module configurations in one Store: fills in defaults on create, reports what changed on
 * update, and lays out a work directory for each configuration under workRoot.
 */
public class ConfigurationTools implements ModuleConfigurationExtTools {
    /** Sizes and period used when the caller passes null (a module creating a configuration does). */
    public static final long DEFAULT_DATA_SAVE_PERIOD = 0, DEFAULT_BUFFER_SIZE = 10, DEFAULT_THREAD_BUFFER_SIZE = 10;

    /**
     * Holds every configuration, enabled or not.
     */
    final Store<IModuleConfigurationBean> store = new Store<>();
    private final Path workRoot;

    /** Work directories are made under workRoot, one per configuration id. */
    public ConfigurationTools(Path workRoot) {
        this.workRoot = workRoot;
    }

    /** Arguments in the order ModuleConfigurationServiceImpl.create passes them; nulls get defaults. */
    public IModuleConfigurationBean create(IContainerBean container, IApplicationBean application,
                                           IModuleDefinitionBean definition, String name, String description,
                                           Long dataSavePeriod, Long bufferSize, Long threadBufferSize,
                                           Boolean generateSystemData, LoggerType loggerType, Boolean logErrors,
                                           Boolean enable, boolean needCreateDefault) {
        ConfigurationBean c = new ConfigurationBean();
        // container must not be null, since its id is read; application may be null, which leaves
        // applicationId null.
        c.setContainerId(container.getId());
        c.setApplicationId(application == null ? null : application.getId());
        // Only the definition's name is kept, and find(definition) matches configurations by that
        // name.
        c.setModuleName(definition.getName());
        c.setName(name);
        c.setDescription(description);
        c.setDataSavePeriod(Objects.requireNonNullElse(dataSavePeriod, DEFAULT_DATA_SAVE_PERIOD));
        c.setBufferSize(Objects.requireNonNullElse(bufferSize, DEFAULT_BUFFER_SIZE));
        c.setThreadBufferSize(Objects.requireNonNullElse(threadBufferSize, DEFAULT_THREAD_BUFFER_SIZE));
        c.setGenerateSystemData(Objects.requireNonNullElse(generateSystemData, false));
        c.setLoggerType(Objects.requireNonNullElse(loggerType, LoggerType.INHERITED));
        c.setLogErrors(Objects.requireNonNullElse(logErrors, false));
        // A null enable means enabled, so a configuration created without this flag is working.
        c.setEnable(Objects.requireNonNullElse(enable, true));
        return store.add(c);
    }

    /**
     * Flags, comparing the stored bean with the new one: [0] a field the running module reads
     * changed (queue UPDATE; enable is left out so that enabling does not start the module), [1] the
     * module changed, [2] the running module must stop (module changed, or the configuration was disabled).
     */
    public Map.Entry<IModuleConfigurationBean, List<Boolean>> update(IModuleConfigurationBean configuration) {
        // Read before saving, because save replaces the stored record and the comparison needs the
        // old values.
        IModuleConfigurationBean old = store.one(configuration.getId()).orElse(null);
        IModuleConfigurationBean saved = store.save(configuration); // throws for an unknown id, so old is set
        // E.g. changing the module from sum to product sets flags [1] and [2]; [0] stays false
        // unless another field also changed, since moduleName is not in fields.
        boolean moduleChanged = !Objects.equals(old.getModuleName(), saved.getModuleName());
        // Only a change from TRUE to something else counts, so re-enabling, or a change from null
        // to false, does not.
        boolean disabled = Boolean.TRUE.equals(old.getEnable()) && !Boolean.TRUE.equals(saved.getEnable());
        // E.g. changing only bufferSize from 10 to 20 gives [true, false, false], and only
        // disabling gives [false, false, true].
        return Map.entry(saved, List.of(!fields(old).equals(fields(saved)), moduleChanged, moduleChanged || disabled));
    }

    private static List<Object> fields(IModuleConfigurationBean c) {
        // Arrays.asList accepts nulls and compares element by element, so a field going from null
        // to a value counts as a change.
        return Arrays.asList(c.getContainerId(), c.getApplicationId(), c.getName(), c.getDescription(), c.getDataSavePeriod(),
                c.getBufferSize(), c.getThreadBufferSize(), c.getGenerateSystemData(), c.getLoggerType(), c.getLogErrors());
    }

    public IModuleConfigurationBean remove(IModuleConfigurationBean configuration) { return store.remove(configuration); }
    public List<IModuleConfigurationBean> getAll() { return store.find(c -> true); }
    /**
     * Uses the same TRUE-only rule as disabled above, so a null enable is not working.
     */
    public List<IModuleConfigurationBean> getAllWork() { return store.find(c -> Boolean.TRUE.equals(c.getEnable())); }
    public List<IModuleConfigurationBean> find(IContainerBean container) {
        return store.find(c -> Objects.equals(c.getContainerId(), container.getId()));
    }
    public List<IModuleConfigurationBean> find(IModuleDefinitionBean definition) {
        return store.find(c -> Objects.equals(c.getModuleName(), definition.getName()));
    }
    public Optional<IModuleConfigurationBean> findOne(Long id) { return store.one(id); }
    public List<IModuleConfigurationBean> find(IApplicationBean application) {
        return store.find(c -> Objects.equals(c.getApplicationId(), application.getId()));
    }

    public String getWorkDirectory(IModuleConfigurationBean configuration) {
        // E.g. id 7 gives WORK_ROOT/cfg-7; only the path is built, and no directory is created
        // here.
        return workRoot.resolve("cfg-" + configuration.getId()).toString();
    }

    /** Fills the configuration's work directory with a copy of the files under path. */
    public void initWorkDirectoryFromPath(IModuleConfigurationBean configuration, String path) {
        Path from = Path.of(path), to = Path.of(getWorkDirectory(configuration));
        // A source that is missing or is not a directory is skipped, leaving the work directory as
        // it was.
        if (!Files.isDirectory(from)) {
            return;
        }
        // Files.walk yields the start folder first and each directory before its entries, so every
        // target directory exists before files are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Relativizing and resolving through a String lets source and target sit on
                // different file-system providers.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Existing files are overwritten, and files in the work directory that the
                    // source lacks stay.
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // This method declares no IOException, so the failure is rethrown unchecked; the first
            // failure stops the copy, and files already copied stay.
            throw new UncheckedIOException(e);
        }
    }

    /** Settings or variables changed: the stored configuration gets a new version date. */
    public void markChanged(IModuleConfigurationBean configuration) {
        // Re-saves the stored bean, not the argument, so changes the caller made to its own copy
        // are not written; an unknown id is ignored.
        store.one(configuration.getId()).ifPresent(store::save);
    }
}
