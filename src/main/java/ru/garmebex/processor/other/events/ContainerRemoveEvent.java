/*
 * Immutable holder for a single IContainerBean, which is fixed at construction and handed back as
 * is by getContainerBean.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.IContainerBean;

public class ContainerRemoveEvent {
	
	private final IContainerBean containerBean;
	
	public ContainerRemoveEvent(IContainerBean pContainerBean)
	{
		containerBean=pContainerBean;
	}
	   
	public IContainerBean getContainerBean()
	{
		return containerBean;
    } 

}
