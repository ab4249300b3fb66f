/*
 * Immutable holder that groups two container path strings with a list of IExecutionContextBean
 * objects. All three are fixed by the constructor and read back through getters.
 */
package ru.garmebex.processor.other.events;

import java.util.List;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;

public class ExecutionContextCopyCompleteEvent {
	
	private final String containerPath;
	private final String containerPathSource;
	private final List<IExecutionContextBean> executionContextBeans;
	
	/**
	 * Unlike ContainerCopyCompleteEvent, this constructor takes the two paths first and the list
	 * last. The two String parameters can be swapped without a compile error.
	 */
	public ExecutionContextCopyCompleteEvent(String pContainerPath,String pContainerPathSource,List<IExecutionContextBean> pExecutionContextBeans)
	{
		containerPath=pContainerPath;
		containerPathSource=pContainerPathSource;
		// The list is kept by reference, not copied.
		executionContextBeans=pExecutionContextBeans;
	}

	public String getContainerPath()
	{
		return containerPath;
	}

	public String getContainerPathSource()
	{
		return containerPathSource;
	}

	public List<IExecutionContextBean> getExecutionContextBeans()
	{
		return executionContextBeans;
	}

}
