package org.obrinix.monitoring.core;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.TransitionState;

/**
 * Stand-in for the platform's cache of the transition state reference rows of the audit database.
 */
public class TransitionStateCache {

	private static final Map<Integer, TransitionState> states = new HashMap<Integer, TransitionState>();

	public static synchronized TransitionState getTransitionState(int idState) {
		TransitionState state = states.get(idState);
		if (state == null) {
			Session session = AuditDBUtils.getSessionFactory().openSession();
			try {
				state = (TransitionState) session.get(TransitionState.class, idState);
				states.put(idState, state);
			} finally {
				session.close();
			}
		}
		return state;
	}
}
