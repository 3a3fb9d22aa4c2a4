/*
 * Drives jBPM runs of process "order" through Hosts.run, choosing per test how many faults to
 * raise and whether to reach the end. Each test then checks the audit rows read back by
 * correlation id and the callbacks collected in Hosts.callBacks, which every run clears first.
 */
package org.lanrovo.components.bpm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;
import org.lanrovo.components.bpm.CallBackData;
import org.lanrovo.example.Hosts;

public class MonitorJBPMLanrovoTest {

	// Execution times in milliseconds read as "ms".
	private static String audit(ProcessInstance processInstance) {
		// Only the last number of a row is replaced, so [work, 22, 15] becomes [work, 22, ms]
		// while the state 22 stays. A null time does not match, so [2, null] stays as it is.
		return Hosts.audit(processInstance).toString().replaceAll(", \\d+\\]", ", ms]");
	}

	// Through jbpm.cfg.xml and the factory, like every run here but the lite monitor's.
	@Test
	public void runToTheEndClosesTransitionsAndFinishes() {
		// The first row is the instance in state 1 with a time. It is followed by one transition
		// per signal, into work and then into end, both in state 22.
		assertEquals("[[1, ms], [work, 22, ms], [end, 22, ms]]", audit(Hosts.run("done", 0, true, null)));
		assertEquals(1, Hosts.callBacks.size());
		// The key again: no single audit instance, no callback.
		Hosts.run("done", 0, true, null);
		// Hosts.run has already inserted a second ProcessInstance row with correlation id
		// order/done before this run starts.
		assertEquals(0, Hosts.callBacks.size());
	}

	@Test
	public void repeatedFaultMarksErrorAndCallsBackOnce() {
		// Two FaultLogs and no end leave the instance in state 2 without a time and work's
		// transition in state 23. The ERROR journal still holds a single entry.
		assertEquals("[[2, null], [work, 23, ms], [ERROR, fault[work]]]", audit(Hosts.run("fault", 2, false, null)));
		assertEquals(1, Hosts.callBacks.size());
		// The XML_MESSAGE variable, built from the key in Hosts.run.
		assertEquals("<order id='fault'/>", Hosts.callBacks.get(0).getXmlMessage());
	}

	@Test
	public void endAfterFaultStaysInErrorAndCallsBackWithTheParentContext() {
		// After one fault and the end, the instance stays in state 2 but has a time. The
		// transition into end remains 21 with no time.
		assertEquals("[[2, ms], [work, 23, ms], [end, 21, null], [ERROR, fault[work]]]", audit(Hosts.run("faultEnd", 1, true, null)));
		assertEquals(2, Hosts.callBacks.size());
		CallBackData end = Hosts.callBacks.get(1);
		assertTrue(end.isSubprocessInstance() && end.isAvoidConnectorOutput());
		assertEquals("parent/faultEnd", end.getParentTokenContext());
	}

	@Test
	public void liteMonitorLeavesNoTransitionRecords() {
		// With a monitor given, Hosts.run feeds it the logs directly and skips context.save, so
		// only the instance row appears.
		assertEquals("[[1, ms]]", audit(Hosts.run("lite", 0, true, new LiteMonitorJBPMLanrovo())));
		assertEquals(1, Hosts.callBacks.size());
	}
}
