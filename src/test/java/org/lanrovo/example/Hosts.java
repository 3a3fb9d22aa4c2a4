/*
 * Sets up, in its static initializer on first use, the fixtures that the tests and Example share.
 * These are audit rows for process "order" with steps start, work and end; a ServiceMix NMR whose
 * "orchestration" endpoint collects every callback body into callBacks; and BPMContextSingleton
 * wired to that NMR. run inserts the ProcessInstance row keyed by correlation id before driving
 * one jBPM instance, so whatever handles its logs can find that row. audit reads the rows back by
 * the same id. All database work goes through sql on one shared session, with one transaction per
 * statement.
 */
package org.lanrovo.example;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.servicemix.nmr.api.Channel;
import org.apache.servicemix.nmr.api.Endpoint;
import org.apache.servicemix.nmr.api.Exchange;
import org.apache.servicemix.nmr.api.Status;
import org.apache.servicemix.nmr.core.ServiceMix;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.logging.LoggingService;
import org.jbpm.logging.log.ProcessLog;
import org.lanrovo.components.bpm.BPMContextSingleton;
import org.lanrovo.components.bpm.CallBackData;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.logging.log.FaultLog;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The hosts' part: the platform's rows of process "order", an NMR whose orchestration service keeps
 * its callbacks, jBPM runs and an OSGi framework.
 */
public class Hosts {

	/**
	 * Filled by the orchestration endpoint and read by callers after run. Copy-on-write allows the
	 * adds and reads to come from different threads.
	 */
	public static final List<CallBackData> callBacks = new CopyOnWriteArrayList<CallBackData>();
	public static final ServiceMix nmr = new ServiceMix();
	/**
	 * A single session kept open for the class's lifetime and shared by every call to sql.
	 */
	private static final Session audit = AuditDBUtils.getSessionFactory().openSession();

	static {
		// The name matches the definition name used in run, which is also the first part of the
		// correlation id order/<key>.
		sql("insert into Process (name) values (?)", "order");
		for (String node : new String[] { "start", "work", "end" }) {
			// Each insert selects idProcess from every Process row. With only the one row inserted
			// above, each step belongs to "order".
			sql("insert into Step (process, name) select idProcess, ? from Process", node);
		}
		nmr.init();
		nmr.getEndpointRegistry().register(new Endpoint() {
			// process sends the exchange back over this channel, so it must be set before the
			// first exchange arrives.
			private Channel channel;

			public void setChannel(Channel channel) {
				this.channel = channel;
			}

			public void process(Exchange exchange) {
				callBacks.add((CallBackData) exchange.getIn().getBody());
				// Marking the exchange Done and sending it back completes the InOnly exchange that
				// callBack is waiting on with sendSync.
				exchange.setStatus(Status.Done);
				channel.send(exchange);
			}
		}, Collections.singletonMap(Endpoint.NAME, "orchestration"));
		// BPMContextSingleton.callBack uses the NMR set here.
		BPMContextSingleton.setNmr(nmr);
	}

	/**
	 * Runs "order" in one JbpmContext: to work, faults there, to the end when asked, and one save,
	 * or the logs fed to the given monitor. Keeps only this run's callbacks.
	 */
	public static ProcessInstance run(String key, int faults, boolean end, LoggingService monitor) {
		callBacks.clear();
		JbpmContext context = JbpmConfiguration.getInstance().createJbpmContext();
		try {
			Map<String, Object> variables = new HashMap<String, Object>();
			// The key goes into the message, which is why the fault test expects <order
			// id='fault'/>.
			variables.put("XML_MESSAGE", "<order id='" + key + "'/>");
			variables.put("MESSAGE_HEADERS", "<headers/>");
			variables.put("ORCHESTRATION_SERVICE_ID", "orchestration");
			variables.put("AVOID_CONNECTOR_OUTPUT", "true");
			variables.put("IS_SUBPROCESS_INSTANCE", "true");
			variables.put("PARENT_PROCESS_TOKEN_CONTEXT", "parent/" + key);
			// The definition is parsed again for every run and never deployed. The key makes the
			// correlation id order/<key>.
			ProcessInstance processInstance = new ProcessInstance(ProcessDefinition.parseXmlString("<process-definition name='order'>"
					+ "<start-state name='start'><transition to='work'/></start-state><state name='work'><transition to='end'/></state>"
					+ "<end-state name='end'/></process-definition>"), variables, key);
			// Inserted before any log is produced, with state 0 and no time. Reusing a key leaves
			// two rows with the same correlation id.
			sql("insert into ProcessInstance (idCorrelation, process, state, startdate) select ?, idProcess, 0, ? from Process",
					ProcessEngine.createObrinixCorrelationId(processInstance), new Date());
			// The first signal leaves start for work. The second, made only when end is true,
			// leaves work for end.
			processInstance.signal();
			for (int i = 0; i < faults; i++) {
				// Faults are raised as FaultLogs added to the root token while it sits in work; no
				// node actually fails.
				processInstance.getRootToken().addLog(new FaultLog("work"));
			}
			if (end) {
				processInstance.signal();
			}
			if (monitor == null) {
				// On save, jBPM hands the instance's logs to the logging service configured in
				// jbpm.cfg.xml.
				context.save(processInstance);
			} else {
				// Passes the logs in the order they were recorded, without saving the instance.
				for (Object log : processInstance.getLoggingInstance().getLogs()) {
					monitor.log((ProcessLog) log);
				}
			}
			return processInstance;
		} finally {
			context.close();
		}
	}

	public static Framework startFramework() throws Exception {
		// Each start gets a new temporary storage directory, so frameworks never share a bundle
		// cache.
		Map<String, String> config = Collections.singletonMap(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		// Takes the first FrameworkFactory found on the class path. If there is none, next throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		return framework;
	}

	/**
	 * A process instance's state and execution time, each transition instance's step, state and
	 * execution time, and the ERROR journal.
	 */
	public static List<Object> audit(ProcessInstance processInstance) {
		// All three queries are filtered by this id, and their rows are appended in order: the
		// instance row, the transitions by id, then the journal entries.
		String id = ProcessEngine.createObrinixCorrelationId(processInstance);
		List<Object> rows = sql("select state, executionTime from ProcessInstance where idCorrelation = ?", id);
		rows.addAll(sql("select targetStep.name, transitionState.idState, transitionExecutionTime from TransitionInstance"
				+ " where processInstance.idCorrelation = ? order by idTransitionInstance", id));
		rows.addAll(sql("select name, log from LogJournal where transitionInstance.processInstance.idCorrelation = ? and idLogJournalType = ?",
				id, 1L));
		return rows;
	}

	// An SQL insert, or an HQL query giving back its rows, in a transaction of its own
	private static List<Object> sql(String sql, Object... parameters) {
		Transaction tx = audit.beginTransaction();
		// Text starting with "select" is run as HQL over the mapped entities. Anything else is run
		// as native SQL against the tables.
		Query query = sql.startsWith("select") ? audit.createQuery(sql) : audit.createSQLQuery(sql);
		for (int i = 0; i < parameters.length; i++) {
			query.setParameter(i, parameters[i]);
		}
		List<Object> rows = new ArrayList<Object>();
		if (sql.startsWith("select")) {
			for (Object row : query.list()) {
				// The cast needs every select to name more than one column. A single-column HQL
				// select returns plain values, not Object[].
				rows.add(Arrays.asList((Object[]) row));
			}
		} else {
			query.executeUpdate();
		}
		tx.commit();
		return rows;
	}
}
