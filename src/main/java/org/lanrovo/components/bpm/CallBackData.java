/*
 * Holds what is sent back to the orchestration service about one process instance, as plain
 * properties with getters and setters. BPMContextSingleton.callBack puts the whole object in the
 * body of an InOnly exchange, and the endpoint Hosts registers casts that body back to this class.
 */
package org.lanrovo.components.bpm;

/**
 * What the monitor tells the orchestration service when a process instance faults or ends.
 */
public class CallBackData {

	/**
	 * BPMContextSingleton.callBack looks up an NMR endpoint by this name, and in the tests that
	 * name is "orchestration".
	 */
	private String orchestrationServiceId;
	/**
	 * Boxed, so it stays null until it is set.
	 */
	private Long processInstanceId;
	private String xmlMessage;
	private String messageHeadersAsXML;
	/**
	 * Both flags are false until set. In the fault-then-end test both are expected true, matching
	 * the string "true" that Hosts.run stores in AVOID_CONNECTOR_OUTPUT and
	 * IS_SUBPROCESS_INSTANCE.
	 */
	private boolean avoidConnectorOutput;
	private boolean subprocessInstance;
	/**
	 * With key faultEnd the test expects "parent/faultEnd" here. That is the value Hosts.run puts
	 * in PARENT_PROCESS_TOKEN_CONTEXT.
	 */
	private String parentTokenContext;

	public String getOrchestrationServiceId() {
		return orchestrationServiceId;
	}

	public void setOrchestrationServiceId(String orchestrationServiceId) {
		this.orchestrationServiceId = orchestrationServiceId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getXmlMessage() {
		return xmlMessage;
	}

	public void setXmlMessage(String xmlMessage) {
		this.xmlMessage = xmlMessage;
	}

	public String getMessageHeadersAsXML() {
		return messageHeadersAsXML;
	}

	public void setMessageHeadersAsXML(String messageHeadersAsXML) {
		this.messageHeadersAsXML = messageHeadersAsXML;
	}

	public boolean isAvoidConnectorOutput() {
		return avoidConnectorOutput;
	}

	public void setAvoidConnectorOutput(boolean avoidConnectorOutput) {
		this.avoidConnectorOutput = avoidConnectorOutput;
	}

	public boolean isSubprocessInstance() {
		return subprocessInstance;
	}

	public void setSubprocessInstance(boolean subprocessInstance) {
		this.subprocessInstance = subprocessInstance;
	}

	public String getParentTokenContext() {
		return parentTokenContext;
	}

	public void setParentTokenContext(String parentTokenContext) {
		this.parentTokenContext = parentTokenContext;
	}
}
