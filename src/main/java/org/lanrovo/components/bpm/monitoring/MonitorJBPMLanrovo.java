/*
 * Records jBPM fault and process-end events in the Obrinix audit database, then notifies the
 * orchestration service. Both handlers take a Hibernate session from thread-local storage, or open
 * one if none is there, and run their work in one transaction. In that transaction they find the
 * Obrinix process instance by a correlation id built from the jBPM instance. They then fetch the
 * transition instances whose target step matches the jBPM node and update their end time,
 * duration, state and traced variables. After commit and session close, the finally block sends
 * CallBackData built from process variables to BPMContextSingleton.callBack. The end handler reads
 * the error state that the fault handler stores, so a faulted instance keeps state 2 and its
 * transitions stay in error.
 */
package org.lanrovo.components.bpm.monitoring;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.ProcessInstanceEndLog;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.LogJournal;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.core.TransitionStateCache;
import org.obrinix.monitoring.jbpm.MonitorServiceJBPM;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.logging.log.FaultLog;
import org.lanrovo.components.bpm.BPMContextSingleton;
import org.lanrovo.components.bpm.CallBackData;

/**
 * Turns jBPM fault and process-end logs into Obrinix audit records, then notifies the orchestration
 * service through BPMContextSingleton.
 */
public class MonitorJBPMLanrovo extends MonitorServiceJBPM {

	/**
	 * Only transitions into the faulted node that are still active are closed as errors. The
	 * callback fires only when this call moves the instance into error, so a second fault on an
	 * instance already in state 2 notifies nobody.
	 */
	protected void processFaultLog(FaultLog faultLog) {

		Token token = faultLog.getToken();
		ProcessInstance jBPMProcessInstance = token.getProcessInstance();
		String nodeName = faultLog.getNodeName();

		Session aSession = null;
		Transaction tx = null;

		String xmlMessage = null;
		String orchestrationServiceId = null;
		boolean avoidConnectorOutput = false;
		String messageHeadersAsXML = null;
		org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = null;
		// Set back to -1 if the try block fails, which suppresses the callback in finally.
		int originalProcessState = -1;

		String parentProcessTokenContext = null;
		boolean isSubProcessInstance = false;

		// Passed to closeSession so that it knows whether the session came from thread-local
		// storage or was opened here.
		boolean getFromThreadLocal = true;
		
		try {
			aSession = getThreadLocalSession();
			
			if (aSession == null) {
				log.warn("processTransitionLog->Failed to Get Session From Thread Local Opening in Standard Way");
				getFromThreadLocal = false;
				aSession = openSession();
			}
			
			// All saves below commit or roll back together.
			tx = aSession.beginTransaction();

			// Read the process variables
			ContextInstance contextInstance = jBPMProcessInstance.getContextInstance();

			xmlMessage = (String) contextInstance.getVariable("XML_MESSAGE");
			String attachments = (String) contextInstance.getVariable("ATTACHMENTS");
			messageHeadersAsXML = (String) contextInstance.getVariable("MESSAGE_HEADERS");
			orchestrationServiceId = (String) contextInstance.getVariable("ORCHESTRATION_SERVICE_ID");
			String avoidConnectorOutputString = (String) contextInstance.getVariable("AVOID_CONNECTOR_OUTPUT");

			// If the variable is absent the flag stays false; Boolean.valueOf is true only for
			// "true" in any case, so "yes" gives false.
			if (avoidConnectorOutputString != null) {
				avoidConnectorOutput = Boolean.valueOf(avoidConnectorOutputString);
			}

			// Get Obrinix Process Instance
			String correlationID = ProcessEngine.createObrinixCorrelationId(jBPMProcessInstance);

			// If this yields null, the next line throws, the catch resets the state to -1 and no
			// callback is made.
			obrinixProcessInstance = AuditDBUtils.getProcessInstanceByIdCorrelation(aSession, correlationID);

			// Obtain the Process Description
			org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess();

			// The jBPM node name is mapped to the Obrinix Step whose incoming transitions are
			// updated.
			Step step = getObrinixStepFromJBPMNode(obrinixProcess, nodeName, aSession);

			// get the transition instances for transitions leading to this node

			List<TransitionInstance> transitionInstances = AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(aSession,
					obrinixProcessInstance.getIdProcessInstance(), step.getIdStep());

			// Transitions in any other state are left unchanged.
			for (TransitionInstance transitionInstance : transitionInstances) {

				// 21 = active transition state
				if (21 == transitionInstance.getTransitionState().getIdState()) {
					// The fault log's own timestamp becomes the transition end.
					transitionInstance.setTransitionEnd(faultLog.getDate());

					// Calculate and store the time for this transition

					long endTime = transitionInstance.getTransitionEnd().getTime();
					// Durations are in milliseconds; a start of 10:00:00.000 and a fault at
					// 10:00:02.500 give 2500.
					long startTime = transitionInstance.getTransitionStart().getTime();

					transitionInstance.setTransitionExecutionTime(endTime - startTime);

					// 23 = error transition state
					transitionInstance.setTransitionState(TransitionStateCache.getTransitionState(23));

					// Persisting the transition instance
					aSession.save(transitionInstance);

					// trace variables

					traceVariables(jBPMProcessInstance.getContextInstance(), aSession, transitionInstance);

					// trace log
					logFault(aSession, transitionInstance, faultLog.toString());
				}
			}

			// Read before the state is overwritten, so the finally block can tell whether this
			// call changed it.
			originalProcessState = obrinixProcessInstance.getState();

			// 2 = error process state
			if (originalProcessState != 2) {
				obrinixProcessInstance.setState(2);
			}

			// Flush pushes the pending saves to the database before the commit.
			aSession.flush();
			tx.commit();

		} catch (Exception e) {
			// Makes sure a failed audit write never triggers the callback.
			originalProcessState = -1;
			if (tx != null) {
				tx.rollback();
			}
			e.printStackTrace();
			log.error("traceExchange ", e);
		} finally {
			try {
				// The session is closed before the callback, so the callback runs only after the
				// commit or rollback has finished.
				closeSession(getFromThreadLocal, aSession);
			} catch (Throwable th) {
				log.error("Error closing session", th);
			}

			// Example: an instance in state 0 calls back, one already in state 2 does not, and a
			// failed try (-1) does not.
			if (originalProcessState != -1 && originalProcessState != 2) {
				CallBackData cbd = new CallBackData();
				cbd.setOrchestrationServiceId(orchestrationServiceId);
				// obrinixProcessInstance is non-null here because the state was read from it.
				cbd.setProcessInstanceId(obrinixProcessInstance.getIdProcessInstance());
				cbd.setXmlMessage(xmlMessage);
				cbd.setMessageHeadersAsXML(messageHeadersAsXML);
				cbd.setAvoidConnectorOutput(avoidConnectorOutput);
				cbd.setSubprocessInstance(isSubProcessInstance);
				cbd.setParentTokenContext(parentProcessTokenContext);

				BPMContextSingleton.callBack(cbd);
			}

		}
	}

	/**
	 * Writes one ERROR journal entry tied to the transition, copying the state it holds at call
	 * time (error, when called from processFaultLog). It is dated at the transition end, or at its
	 * start if no end is set.
	 */
	private void logFault(Session aSession, TransitionInstance transitionInstance, String value) {
		LogJournal messageInfo = new LogJournal();

		messageInfo.setName("ERROR");
		messageInfo.setTransitionInstance(transitionInstance);
		messageInfo.setTransitionState(transitionInstance.getTransitionState());
		messageInfo.setDatelog(transitionInstance.getTransitionEnd() != null ? transitionInstance.getTransitionEnd() : transitionInstance.getTransitionStart());
		messageInfo.setLog(value);
		messageInfo.setIdLogJournalType(1L);

		aSession.save(messageInfo);

	}

	/**
	 * Closes the Obrinix process instance as finished (1) or error (2) and stores its end date and
	 * duration. Unless it faulted, closes the transitions into the end node as done. Calls back
	 * once the instance is found.
	 */
	protected void processProcessInstanceEndLog(ProcessInstanceEndLog processLog) {

		log.info("************************************************************************");
		log.info("********************** PROCESS INSTANCE END LOG ************************");
		log.info("************************************************************************");

		Token token = processLog.getToken();

		ProcessInstance jBPMProcessInstance = token.getProcessInstance();
		String xmlMessage = null;
		String orchestrationServiceId = null;
		org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = null;

		Session aSession = null;
		Transaction tx = null;
		boolean fault = false;
		boolean avoidConnectorOutput = false;

		boolean isSubProcessInstance = false;
		String messageHeadersAsXML = null;
		String parentProcessTokenContext = null;
		boolean getFromThreadLocal = true;
		
		try {
			// The session is obtained the same way as in processFaultLog, and the flag is passed
			// to closeSession.
			aSession = getThreadLocalSession();
			
			if (aSession == null) {
				log.warn("processTransitionLog->Failed to Get Session From Thread Local Opening in Standard Way");
				getFromThreadLocal = false;
				aSession = openSession();
			}
			
			tx = aSession.beginTransaction();

			// Get Obrinix Process Instance
			String correlationID = ProcessEngine.createObrinixCorrelationId(jBPMProcessInstance);

			obrinixProcessInstance = AuditDBUtils.getProcessInstanceByIdCorrelation(aSession, correlationID);

			// Obtain the Process Description
			org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess();

			ContextInstance contextInstance = jBPMProcessInstance.getContextInstance();
			xmlMessage = (String) contextInstance.getVariable("XML_MESSAGE");
			String attachments = (String) contextInstance.getVariable("ATTACHMENTS");
			messageHeadersAsXML = (String) contextInstance.getVariable("MESSAGE_HEADERS");
			orchestrationServiceId = (String) contextInstance.getVariable("ORCHESTRATION_SERVICE_ID");
			String avoidConnectorOutputString = (String) contextInstance.getVariable("AVOID_CONNECTOR_OUTPUT");

			if (avoidConnectorOutputString != null) {
				avoidConnectorOutput = Boolean.valueOf(avoidConnectorOutputString);
			}

			// A missing variable counts as not a subprocess; only "true" in any case gives true.
			String isSubProcessInstanceString = (String) contextInstance.getVariable("IS_SUBPROCESS_INSTANCE");

			if (isSubProcessInstanceString != null) {
				isSubProcessInstance = Boolean.valueOf(isSubProcessInstanceString);
			} else {
				isSubProcessInstance = false;
			}

			// Passed unchanged to the callback.
			parentProcessTokenContext = (String) contextInstance.getVariable("PARENT_PROCESS_TOKEN_CONTEXT");

			// The root token's current node is the node where the process ended, and its name
			// selects the target Step.
			Node endNode = jBPMProcessInstance.getRootToken().getNode();

			String endNodeName = endNode.getName();

			// The root token's end date closes the transitions, while the process instance end
			// date below closes the process.
			Date processEndDate = jBPMProcessInstance.getRootToken().getEnd();

			// triggered on end
			Step targetStep = getObrinixStepFromJBPMNode(obrinixProcess, endNodeName, aSession);

			// 2 = error process state
			fault = (obrinixProcessInstance.getState() == 2);

			System.out.println("obrinixProcessInstance.getIdProcessInstance() ->" + obrinixProcessInstance.getIdProcessInstance());
			System.out.println("targetStep.getIdStep() ->" + targetStep.getIdStep());

			// Fetched before the fault check because both the error scan and the closing loop use
			// it.
			List<TransitionInstance> transitionInstances = AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(aSession,
					obrinixProcessInstance.getIdProcessInstance(), targetStep.getIdStep());

			// An instance already in state 2 keeps it, and its transitions are not closed as done.
			if (!fault) {
				// One transition into the end node in error state (23) is enough. Example: three
				// incoming transitions with one at 23 set the process to 2 and close none.
				for (TransitionInstance previousTransitionInstance : transitionInstances) {
					// 23 = error transition state
					if (23 == previousTransitionInstance.getTransitionState().getIdState()) {
						fault = true;
						break;
					}
				}

				// 2 = error, 1 = finished
				if (fault) {
					obrinixProcessInstance.setState(2);
				} else {
					obrinixProcessInstance.setState(1);
				}

			}

			// In any case set the end date for this process
			Date endDate = jBPMProcessInstance.getEnd();

			Date startDate = obrinixProcessInstance.getStartdate();

			obrinixProcessInstance.setEnddate(endDate);
			// Example: a start of 12:00:00.000 and an end of 12:00:05.000 store 5000 ms. A null
			// date throws here, and the whole transaction rolls back.
			obrinixProcessInstance.setExecutionTime(endDate.getTime() - startDate.getTime());

			aSession.save(obrinixProcessInstance);

			if (!fault) {

				// Every incoming transition is closed as done, whatever its current state, because
				// none is in error here.
				for (TransitionInstance previousTransitionInstance : transitionInstances) {

					previousTransitionInstance.setTransitionEnd(processEndDate);

					previousTransitionInstance.setTransitionExecutionTime(previousTransitionInstance.getTransitionEnd().getTime()
							- previousTransitionInstance.getTransitionStart().getTime());

					// 22 = done transition state
					previousTransitionInstance.setTransitionState(TransitionStateCache.getTransitionState(22));

					// Persisting the transition instance
					aSession.save(previousTransitionInstance);

					// trace variables

					traceVariables(jBPMProcessInstance.getContextInstance(), aSession, previousTransitionInstance);

				}
			}

			aSession.flush();
			tx.commit();

		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			log.error("traceExchange ", e);
		} finally {
			try {
				closeSession(getFromThreadLocal, aSession);
			} catch (Throwable th) {
				log.error("Error closing session", th);
			}

			// Unlike processFaultLog, the callback fires whenever the instance was found, even if
			// the commit later failed.
			if (obrinixProcessInstance != null) {
				// Callback to the Service
				CallBackData cbd = new CallBackData();
				cbd.setOrchestrationServiceId(orchestrationServiceId);
				cbd.setProcessInstanceId(obrinixProcessInstance.getIdProcessInstance());
				cbd.setXmlMessage(xmlMessage);
				cbd.setMessageHeadersAsXML(messageHeadersAsXML);
				cbd.setAvoidConnectorOutput(avoidConnectorOutput);
				cbd.setSubprocessInstance(isSubProcessInstance);
				cbd.setParentTokenContext(parentProcessTokenContext);

				BPMContextSingleton.callBack(cbd);
			}

		}
	}
}
