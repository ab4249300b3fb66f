/* Stands in for the embedding application's storage: a type (a kind of execution context) of a module definition. */
package ru.garmebex.example.storage;

import java.util.List;

import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;

/**
 * Immutable after construction: there are no setters and every field is final.
 */
public class TypeBean extends Bean implements IModuleDefinitionTypeBean {
    private final String moduleDefinitionName, type;
    /**
     * These are plain ints, so the Integer getters below never return null; no check keeps a
     * minimum at or below its maximum.
     */
    private final int minSources, maxSources, minContexts, maxContexts, minConfigurations, maxConfigurations;

    /** The bounds are the counts of sources, managed execution contexts and managed configurations. */
    public TypeBean(String moduleDefinitionName, String type, int minSources, int maxSources, int minContexts,
                    int maxContexts, int minConfigurations, int maxConfigurations) {
        this.moduleDefinitionName = moduleDefinitionName;
        this.type = type;
        this.minSources = minSources;
        this.maxSources = maxSources;
        this.minContexts = minContexts;
        this.maxContexts = maxContexts;
        this.minConfigurations = minConfigurations;
        this.maxConfigurations = maxConfigurations;
    }

    public String getModuleDefinitionName() { return moduleDefinitionName; }
    public String getType() { return type; }
    /**
     * Always an empty immutable list; adding to it throws UnsupportedOperationException.
     */
    public List<Long> getDescription() { return List.of(); }
    /**
     * Each bound is boxed on every call, and values outside the small Integer cache may give
     * distinct objects, so compare them with equals.
     */
    public Integer getMinCountSources() { return minSources; }
    public Integer getMaxCountSources() { return maxSources; }
    public Integer getMinCountManagedExecutionContexts() { return minContexts; }
    public Integer getMaxCountManagedExecutionContexts() { return maxContexts; }
    public Integer getMinCountManagedConfigurations() { return minConfigurations; }
    public Integer getMaxCountManagedConfigurations() { return maxConfigurations; }
}
