package org.lanrovo.components.bpm.monitoring;

import org.jbpm.graph.log.TransitionLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Behaves like MonitorJBPMLanrovo, except that transition logs leave no audit records.
 */
public class LiteMonitorJBPMLanrovo extends MonitorJBPMLanrovo {
	protected Logger perf = LoggerFactory.getLogger("org.lanrovo.performance"); 

	// Transition logs are not traced in the lite monitor
	protected void processTransitionLog(TransitionLog transitionLog) {
		
	}	
}
