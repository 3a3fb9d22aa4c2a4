/*
 * Runs "order" twice through Hosts.run and prints the audit rows and callbacks of each run. It
 * then stores, loads and deletes one exchange in ExchangeStore. Last, it starts an OSGi framework,
 * registers an IProfileService, and prints what a ProfileServiceTracker opened afterwards counts.
 */
package org.lanrovo.example;

import org.apache.servicemix.nmr.api.Exchange;
import org.apache.servicemix.nmr.api.Pattern;
import org.eclipse.ebpm.workflow.api.IProfileService;
import org.jbpm.graph.exe.ProcessInstance;
import org.lanrovo.components.bpm.CallBackData;
import org.lanrovo.components.bpm.profile.ProfileServiceTracker;
import org.lanrovo.exchanges.ExchangeStore;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Runs the monitor, the exchange store and the profile tracker as their hosts would, and prints
 * what they computed.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// faults 0 gives key run0 with no fault and a run to the end. faults 1 gives run1 with one
		// FaultLog and no end.
		for (int faults = 0; faults < 2; faults++) {
			ProcessInstance processInstance = Hosts.run("run" + faults, faults, faults == 0, null);
			System.out.println("audit of " + processInstance.getKey() + ": " + Hosts.audit(processInstance));
			// Hosts.run clears callBacks first, so only the current run's callbacks are printed.
			for (CallBackData callBack : Hosts.callBacks) {
				System.out.println("callback to " + callBack.getOrchestrationServiceId() + ": " + callBack.getProcessInstanceId() + " "
						+ callBack.getXmlMessage() + " " + callBack.getParentTokenContext());
			}
		}

		Exchange exchange = Hosts.nmr.createChannel().createExchange(Pattern.InOnly);
		exchange.getIn().setBody("<order/>");
		// The clock gives a fresh pid. ExchangeStoreTest shows that storing one pid twice makes
		// load and delete throw.
		long pid = System.currentTimeMillis();
		ExchangeStore.store(pid, exchange);
		// String concatenation evaluates left to right, so the load happens before the delete, and
		// the last load, expected to print null, happens after it.
		System.out.println("stored " + pid + ": " + exchange.getIn().getBody() + ", loaded: " + ExchangeStore.load(pid).getIn().getBody()
				+ ", deleted: " + ExchangeStore.delete(pid).getIn().getBody() + ", then loaded: " + ExchangeStore.load(pid));

		Framework framework = Hosts.startFramework();
		BundleContext context = framework.getBundleContext();
		context.registerService(IProfileService.class.getName(), new IProfileService() {
		}, null);
		// Here the service is registered before the tracker opens, unlike in
		// ProfileServiceTrackerTest.
		ProfileServiceTracker tracker = new ProfileServiceTracker(context);
		tracker.open();
		System.out.println("profile services tracked: " + tracker.size() + " " + tracker.getServiceReference());
		framework.stop();
		// System.exit ends the JVM whatever threads are still running.
		System.exit(0);
	}
}
