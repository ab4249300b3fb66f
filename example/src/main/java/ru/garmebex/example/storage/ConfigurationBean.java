/* Stands in for the embedding application's storage: a stored module configuration. */
package ru.garmebex.example.storage;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModule;
import ru.garmebex.processor.enumeration.LoggerType;

/**
 * getCopyForChange gives a copy to edit; ConfigurationTools.update then compares that copy with
 * the stored bean field by field.
 */
public class ConfigurationBean extends Bean implements IModuleConfigurationBean {
    /**
     * The boxed fields stay null until set; ConfigurationTools.create fills each from its argument
     * or from a default.
     */
    private Long containerId, applicationId, dataSavePeriod, bufferSize, threadBufferSize;
    private String moduleName, name, description;
    private Boolean generateSystemData, logErrors;
    private LoggerType loggerType;

    public Long getContainerId() { return containerId; }
    public void setContainerId(Long containerId) { this.containerId = containerId; }
    public Long getApplicationId() { return applicationId; }
    public void setApplicationId(Long applicationId) { this.applicationId = applicationId; }
    public String getModuleName() { return moduleName; }
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }
    /**
     * A new IModule is built on each call as a lambda over moduleName, so it follows later
     * setModuleName calls.
     */
    public IModule getModule() { return () -> moduleName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Long getDataSavePeriod() { return dataSavePeriod; }
    public void setDataSavePeriod(Long dataSavePeriod) { this.dataSavePeriod = dataSavePeriod; }
    public Long getBufferSize() { return bufferSize; }
    public void setBufferSize(Long bufferSize) { this.bufferSize = bufferSize; }
    public Long getThreadBufferSize() { return threadBufferSize; }
    public void setThreadBufferSize(Long threadBufferSize) { this.threadBufferSize = threadBufferSize; }
    public Boolean getGenerateSystemData() { return generateSystemData; }
    public void setGenerateSystemData(Boolean generateSystemData) { this.generateSystemData = generateSystemData; }
    public LoggerType getLoggerType() { return loggerType; }
    public void setLoggerType(LoggerType loggerType) { this.loggerType = loggerType; }
    public Boolean getLogErrors() { return logErrors; }
    public void setLogErrors(Boolean logErrors) { this.logErrors = logErrors; }
    /**
     * A shallow copy through Bean.copy that keeps the id, dates and enable, so update can match it
     * to the stored record by id.
     */
    public ConfigurationBean getCopyForChange() { return (ConfigurationBean) copy(); }
}
