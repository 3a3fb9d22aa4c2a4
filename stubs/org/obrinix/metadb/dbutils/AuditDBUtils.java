package org.obrinix.metadb.dbutils;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.TransitionInstance;

/**
 * Stand-in for the platform's audit database access: its session factory and queries.
 */
public class AuditDBUtils {

	private static final SessionFactory sessionFactory = new Configuration().configure("/obrinix.audit.cfg.xml").buildSessionFactory();

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public static ProcessInstance getProcessInstanceByIdCorrelation(Session session, String idCorrelation) {
		return (ProcessInstance) session.createQuery("from ProcessInstance where idCorrelation = :idCorrelation")
				.setString("idCorrelation", idCorrelation).uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public static List<TransitionInstance> getTransitionInstancesByProcessInstanceIdAndTargetStep(Session session, Long idProcessInstance,
			Long idStep) {
		return session.createQuery("from TransitionInstance where processInstance.idProcessInstance = :idProcessInstance"
				+ " and targetStep.idStep = :idStep order by idTransitionInstance").setLong("idProcessInstance", idProcessInstance)
				.setLong("idStep", idStep).list();
	}
}
