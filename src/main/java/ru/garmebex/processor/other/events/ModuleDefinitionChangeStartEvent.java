/*
 * Immutable holder for one IModuleDefinitionBean. Unlike the other module definition holders, its
 * field and getter omit the Bean suffix.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

public class ModuleDefinitionChangeStartEvent {

	private final IModuleDefinitionBean moduleDefinition;
	
	public ModuleDefinitionChangeStartEvent(IModuleDefinitionBean pModuleDefinition)
	{
		moduleDefinition=pModuleDefinition;
	}

	public IModuleDefinitionBean getModuleDefinition()
	{
		return moduleDefinition;
	}

}
