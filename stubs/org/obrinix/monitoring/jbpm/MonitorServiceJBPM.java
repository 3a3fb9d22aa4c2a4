package org.obrinix.monitoring.jbpm;

import java.util.Date;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.context.ManagedSessionContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.log.ProcessInstanceEndLog;
import org.jbpm.graph.log.TransitionLog;
import org.jbpm.logging.LoggingService;
import org.jbpm.logging.log.ProcessLog;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.LogJournal;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.monitoring.core.TransitionStateCache;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.logging.log.FaultLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's jBPM monitor: traces transitions into the audit database and hands
 * fault and process-end logs to its subclasses.
 */
public class MonitorServiceJBPM implements LoggingService {

	protected Logger log = LoggerFactory.getLogger(getClass());

	public void log(ProcessLog processLog) {
		if (processLog instanceof FaultLog) {
			processFaultLog((FaultLog) processLog);
		} else if (processLog instanceof TransitionLog) {
			processTransitionLog((TransitionLog) processLog);
		} else if (processLog instanceof ProcessInstanceEndLog) {
			processProcessInstanceEndLog((ProcessInstanceEndLog) processLog);
		}
	}

	public void close() {
	}

	protected void processFaultLog(FaultLog faultLog) {
	}

	protected void processProcessInstanceEndLog(ProcessInstanceEndLog processLog) {
	}

	// Closes the active transitions into the node left as done, and starts one into the next
	protected void processTransitionLog(TransitionLog transitionLog) {
		ProcessInstance jBPMProcessInstance = transitionLog.getToken().getProcessInstance();
		Date date = transitionLog.getDate();
		Session session = openSession();
		Transaction tx = session.beginTransaction();
		try {
			org.obrinix.metadb.model.ProcessInstance processInstance = AuditDBUtils.getProcessInstanceByIdCorrelation(session,
					ProcessEngine.createObrinixCorrelationId(jBPMProcessInstance));
			Process process = processInstance.getProcess();
			Step source = getObrinixStepFromJBPMNode(process, transitionLog.getSourceNode().getName(), session);

			for (TransitionInstance previous : AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(session,
					processInstance.getIdProcessInstance(), source.getIdStep())) {
				if (21 == previous.getTransitionState().getIdState()) {
					previous.setTransitionEnd(date);
					previous.setTransitionExecutionTime(date.getTime() - previous.getTransitionStart().getTime());
					previous.setTransitionState(TransitionStateCache.getTransitionState(22));
				}
			}

			TransitionInstance next = new TransitionInstance();
			next.setProcessInstance(processInstance);
			next.setTargetStep(getObrinixStepFromJBPMNode(process, transitionLog.getDestinationNode().getName(), session));
			next.setTransitionState(TransitionStateCache.getTransitionState(21));
			next.setTransitionStart(date);
			session.save(next);
			traceVariables(jBPMProcessInstance.getContextInstance(), session, next);
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			log.error("processTransitionLog ", e);
		} finally {
			session.close();
		}
	}

	// The audit session bound to this thread, or null
	protected Session getThreadLocalSession() {
		SessionFactory sessionFactory = AuditDBUtils.getSessionFactory();
		return ManagedSessionContext.hasBind(sessionFactory) ? sessionFactory.getCurrentSession() : null;
	}

	protected Session openSession() {
		return AuditDBUtils.getSessionFactory().openSession();
	}

	protected void closeSession(boolean fromThreadLocal, Session session) {
		if (!fromThreadLocal && session != null) {
			session.close();
		}
	}

	protected Step getObrinixStepFromJBPMNode(Process process, String nodeName, Session session) {
		return (Step) session.createQuery("from Step where process = :process and name = :name").setEntity("process", process)
				.setString("name", nodeName).uniqueResult();
	}

	// Journals each process variable's name and value (type 2) against the transition instance
	protected void traceVariables(ContextInstance contextInstance, Session session, TransitionInstance transitionInstance) {
		Map<?, ?> variables = contextInstance.getVariables();
		if (variables == null) {
			return;
		}
		for (Map.Entry<?, ?> variable : variables.entrySet()) {
			LogJournal entry = new LogJournal();
			entry.setName(String.valueOf(variable.getKey()));
			entry.setTransitionInstance(transitionInstance);
			entry.setTransitionState(transitionInstance.getTransitionState());
			entry.setDatelog(new Date());
			entry.setLog(String.valueOf(variable.getValue()));
			entry.setIdLogJournalType(2L);
			session.save(entry);
		}
	}
}
