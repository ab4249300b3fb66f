/*
 * Immutable holder that links an IModuleConfigurationBean to an IModuleDefinitionBean. Both are
 * set once in the constructor and exposed through separate getters.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

public class ModuleConfigurationChangeModuleEvent {
	
	private final IModuleConfigurationBean moduleConfigurationBean;
	private final IModuleDefinitionBean moduleDefinitionBean;
	
	/**
	 * The parameters have different types, so the compiler rejects swapped arguments. Nulls are
	 * accepted and stored without checks.
	 */
	public ModuleConfigurationChangeModuleEvent(IModuleConfigurationBean pModuleConfigurationBean,IModuleDefinitionBean pModuleDefinitionBean)
	{
		moduleConfigurationBean=pModuleConfigurationBean;
		moduleDefinitionBean=pModuleDefinitionBean;
	}

	public IModuleConfigurationBean getModuleConfigurationBean()
	{
		return moduleConfigurationBean;
	}

	public IModuleDefinitionBean getModuleDefinitionBean()
	{
		return moduleDefinitionBean;
    } 

}
