package org.obrinix.workflow.api.jbpm;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Stand-in for the platform's process engine: the correlation id of the platform's process instance
 * row, from the process name and the instance key, both known before the instance is saved.
 */
public class ProcessEngine {

	public static String createObrinixCorrelationId(ProcessInstance processInstance) {
		return processInstance.getProcessDefinition().getName() + "/" + processInstance.getKey();
	}
}
