/*
 * Immutable holder that pairs two IContainerBean objects, a target and a source, both fixed in the
 * constructor.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.IContainerBean;

public class ContainerCopyEvent {
	
	private final IContainerBean containerBean;
	private final IContainerBean containerSourceBean;
	
	/**
	 * Both parameters have the same type, so swapping them still compiles but reverses which bean
	 * each getter returns.
	 */
	public ContainerCopyEvent(IContainerBean pContainerBean,IContainerBean pContainerSourceBean)
	{
		containerBean=pContainerBean;
		containerSourceBean=pContainerSourceBean;
	}

	public IContainerBean getContainerBean()
	{
		return containerBean;
	}

	public IContainerBean getContainerSourceBean()
	{
		return containerSourceBean;
	}

}
