package org.obrinix.workflow.logging.log;

import org.jbpm.logging.log.ProcessLog;

/**
 * Stand-in for the platform's fault log: raised on a token when a node fails, naming that node.
 */
public class FaultLog extends ProcessLog {

	private String nodeName;

	public FaultLog(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String toString() {
		return "fault[" + nodeName + "]";
	}
}
