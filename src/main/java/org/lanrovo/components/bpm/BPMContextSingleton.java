package org.lanrovo.components.bpm;

import java.util.Collections;

import org.apache.servicemix.nmr.api.Channel;
import org.apache.servicemix.nmr.api.Endpoint;
import org.apache.servicemix.nmr.api.Exchange;
import org.apache.servicemix.nmr.api.NMR;
import org.apache.servicemix.nmr.api.Pattern;

/**
 * Holds the NMR that the container hands in, and calls the orchestration service back over it.
 */
public class BPMContextSingleton {

	private static NMR nmr;

	public static void setNmr(NMR nmr) {
		BPMContextSingleton.nmr = nmr;
	}

	/**
	 * Sends the endpoint named by the orchestration service id an InOnly exchange whose in-message
	 * body is the callback data.
	 */
	public static void callBack(CallBackData callBackData) {
		Channel channel = nmr.createChannel();
		try {
			Exchange exchange = channel.createExchange(Pattern.InOnly);
			exchange.setTarget(nmr.getEndpointRegistry().lookup(
					Collections.singletonMap(Endpoint.NAME, callBackData.getOrchestrationServiceId())));
			exchange.getIn().setBody(callBackData);
			channel.sendSync(exchange);
		} finally {
			channel.close();
		}
	}
}
