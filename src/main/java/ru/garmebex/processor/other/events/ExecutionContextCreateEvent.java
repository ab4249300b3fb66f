/*
 * Immutable holder that couples one IExecutionContextBean with a list of source strings, both
 * fixed in the constructor.
 */
package ru.garmebex.processor.other.events;

import java.util.List;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;

public class ExecutionContextCreateEvent {
	
	private final IExecutionContextBean executionContextBean;
	private final List<String> sources;
	
	public ExecutionContextCreateEvent(IExecutionContextBean pExecutionContextBean,List<String> pSources)
	{
		executionContextBean=pExecutionContextBean;
		// The caller's list is stored as given, so changes made to it afterwards are visible
		// through getSources.
		sources=pSources;
	}

	public IExecutionContextBean getExecutionContextBean()
	{
		return executionContextBean;
	}

	public List<String> getSources()
	{
		return sources;
	}

}
