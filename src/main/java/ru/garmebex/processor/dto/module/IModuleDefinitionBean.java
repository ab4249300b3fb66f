/*
 * Getter-only contract for a module definition that combines the enable, date and remove getters
 * of its parent interfaces with the IModule name. It carries descriptive data, platform targets,
 * source and result value-type lists, and min/max bounds for sources, managed execution contexts
 * and managed configurations. It also carries capability flags and runtime handles such as a home
 * directory and a ClassLoader. The boxed Integer and Boolean getters may return null, unlike
 * isInUpdatePhase, which returns a primitive.
 */
package ru.garmebex.processor.dto.module;

import java.io.File;
import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IEnableGet;
import ru.garmebex.processor.dto.IRemoveGet;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

public interface IModuleDefinitionBean extends IEnableGet, IDateGet, IRemoveGet, IModule {

    String getName();

    String getProvider();

    String getVer();

    String getApiVer();

    /**
     * OsType.isCompatible treats ANY as matching every system, and LINUX as matching every LINUX_
     * variant.
     */
    OsType getOs();

    /**
     * ArchType.isCompatible matches only the same value or ANY.
     */
    ArchType getArch();

    String getAuthor();

    String getContacts();
    
    String getHomePage();

    String getCategories();

    List<Long> getCopyrightAndLicense();

    Date getDate();

    String getClassName();
    
    List<Long> getDefaultSettings();

    Integer getMinCountSources();

    Integer getMaxCountSources();

    List<ValueType> getSourceValueTypes();

    List<ValueType> getResultValueTypes();

    Integer getMinManagedExecutionContexts();

    Integer getMaxManagedExecutionContexts();

    Integer getMinManagedConfigurations();

    Integer getMaxManagedConfigurations();

    Boolean getUseStorage();

    Boolean getThreadSafe();

    Boolean getPrivateUsage();
    
    Boolean getUseVariables();
    
    Boolean getUseManagement();
    
    List<String> getRequiredModules();

    List<String> getDefaultExecutionContext();

    List<Long> getDescription();

    List<Long> getHelp();

    List<Long> getExamples();

    byte[] getIcon();

    Boolean getEnable();

    Date getRemove();

    Date getVersion();

    Date getCreated();

    File getHomeDirectory();
    
    ClassLoader getClassLoader();
    
    boolean isInUpdatePhase();
}
