/*
 * Immutable holder for a single IModuleDefinitionBean, which is fixed at construction and returned
 * as is by getModuleDefinitionBean.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

public class ModuleDefinitionRemoveEvent {
	
	private final IModuleDefinitionBean moduleDefinitionBean;
	
	public ModuleDefinitionRemoveEvent(IModuleDefinitionBean pModuleDefinitionBean)
	{
		moduleDefinitionBean=pModuleDefinitionBean;
	}

	public IModuleDefinitionBean getModuleDefinitionBean()
	{
		return moduleDefinitionBean;
    } 

}
