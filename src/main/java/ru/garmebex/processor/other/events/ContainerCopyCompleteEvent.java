/*
 * Immutable holder that groups a list of IContainerBean objects with two path strings. The
 * constructor sets all three and getters return them.
 */
package ru.garmebex.processor.other.events;

import java.util.List;

import ru.garmebex.processor.dto.IContainerBean;

public class ContainerCopyCompleteEvent {
	
	/**
	 * The list reference is stored as passed in, not copied, so later changes the caller makes to
	 * that list show through getContainerBeans.
	 */
	private final List<IContainerBean> containerBeans;
	private final String containerPath;
	private final String containerPathSource;
	
	public ContainerCopyCompleteEvent(List<IContainerBean> pContainerBeans,String pContainerPath, String pContainerPathSource)
	{
		containerBeans=pContainerBeans;
		containerPath=pContainerPath;
		containerPathSource=pContainerPathSource;
	}

	public List<IContainerBean> getContainerBeans()
	{
		return containerBeans;
	}

	public String getContainerPath()
	{
		return containerPath;
	}

	public String getContainerPathSource()
	{
		return containerPathSource;
	}
}
