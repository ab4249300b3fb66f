/* Stands in for the embedding application's storage: a module definition (the module's manifest). */
package ru.garmebex.example.storage;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.module.Module;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

/** A Java module: its class is loaded by name through the class loader; equal by name. */
public class DefinitionBean implements IModuleDefinitionBean {
    /**
     * name is the identity: equals and hashCode use it alone and DefinitionTools keys its map by
     * it; className and classLoader are taken from the module class so DefinitionTools.getInstance
     * can load that class again by name.
     */
    private final String name, className;
    private final ClassLoader classLoader;
    private final File homeDirectory;
    private final Date created = new Date();
    /**
     * version starts as the creation time and moves to the current time in with and setEnable;
     * setRemove and setInUpdatePhase leave it alone, and remove stays null until set.
     */
    private Date version = created, remove;
    /**
     * threadSafe has no setter, so getThreadSafe always returns false.
     */
    private Boolean enable = true, useStorage = false, useVariables = false, useManagement = false, threadSafe = false;
    /**
     * Empty until with is called.
     */
    private List<String> defaultExecutionContext = List.of();
    private boolean inUpdatePhase;

    public DefinitionBean(String name, Class<? extends Module> moduleClass, File homeDirectory) {
        this.name = name;
        // A null moduleClass makes this throw NullPointerException.
        this.className = moduleClass.getName();
        this.classLoader = moduleClass.getClassLoader();
        this.homeDirectory = homeDirectory;
    }

    /** Sets the use* flags and the default sources (e.g. "STATIC_VALUE;;INTEGER;;5") of the default context. */
    public DefinitionBean with(boolean useStorage, boolean useVariables, boolean useManagement, List<String> defaultSources) {
        this.useStorage = useStorage;
        this.useVariables = useVariables;
        this.useManagement = useManagement;
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or a null element, so later changes to the caller's list do not reach the definition.
        this.defaultExecutionContext = List.copyOf(defaultSources);
        this.version = new Date();
        return this;
    }

    /**
     * version moves even when the flag keeps its old value.
     */
    public void setEnable(Boolean enable) { this.enable = enable; version = new Date(); }
    public void setRemove(Date remove) { this.remove = remove; }
    public void setInUpdatePhase(boolean inUpdatePhase) { this.inUpdatePhase = inUpdatePhase; }

    public String getName() { return name; }
    /**
     * The manifest values from here on are fixed: provider JAVA, versions 1.0, any OS and
     * architecture, no author details, and empty id lists.
     */
    public String getProvider() { return "JAVA"; }
    public String getVer() { return "1.0"; }
    public String getApiVer() { return "1.0"; }
    public OsType getOs() { return OsType.ANY; }
    public ArchType getArch() { return ArchType.ANY; }
    public String getAuthor() { return null; }
    public String getContacts() { return null; }
    public String getHomePage() { return null; }
    public String getCategories() { return null; }
    public List<Long> getCopyrightAndLicense() { return List.of(); }
    public Date getDate() { return created; }
    public String getClassName() { return className; }
    public List<Long> getDefaultSettings() { return List.of(); }
    /**
     * The count limits are open, from 0 to Integer.MAX_VALUE, for sources, managed contexts and
     * managed configurations.
     */
    public Integer getMinCountSources() { return 0; }
    public Integer getMaxCountSources() { return Integer.MAX_VALUE; }
    public List<ValueType> getSourceValueTypes() { return List.of(); }
    public List<ValueType> getResultValueTypes() { return List.of(); }
    public Integer getMinManagedExecutionContexts() { return 0; }
    public Integer getMaxManagedExecutionContexts() { return Integer.MAX_VALUE; }
    public Integer getMinManagedConfigurations() { return 0; }
    public Integer getMaxManagedConfigurations() { return Integer.MAX_VALUE; }
    public Boolean getUseStorage() { return useStorage; }
    public Boolean getThreadSafe() { return threadSafe; }
    public Boolean getPrivateUsage() { return false; }
    public Boolean getUseVariables() { return useVariables; }
    public Boolean getUseManagement() { return useManagement; }
    public List<String> getRequiredModules() { return List.of(); }
    public List<String> getDefaultExecutionContext() { return defaultExecutionContext; }
    public List<Long> getDescription() { return List.of(); }
    public List<Long> getHelp() { return List.of(); }
    public List<Long> getExamples() { return List.of(); }
    public byte[] getIcon() { return null; }
    public Boolean getEnable() { return enable; }
    public Date getRemove() { return remove; }
    public Date getVersion() { return version; }
    public Date getCreated() { return created; }
    public File getHomeDirectory() { return homeDirectory; }
    /**
     * The loader of the module class, used together with className to load it.
     */
    public ClassLoader getClassLoader() { return classLoader; }
    public boolean isInUpdatePhase() { return inUpdatePhase; }

    @Override
    public boolean equals(Object o) { return o instanceof DefinitionBean && name.equals(((DefinitionBean) o).name); }

    @Override
    public int hashCode() { return Objects.hash(name); }
}
