/*
 * Pairs a pid with an exchange so ExchangeStore can persist them together and look the exchange up
 * by pid.
 */
package org.lanrovo.exchanges;

import org.apache.servicemix.nmr.api.Exchange;

public class ODBExchange {
	/**
	 * ExchangeStore's queries find records by this field's name.
	 */
	private Long pid;
	private Exchange exchange;

	public ODBExchange(Long pid, Exchange exchange) {
		this.pid = pid;
		this.exchange = exchange;
	}

	public Long getPid() {
		return pid;
	}

	public void setPid(Long pid) {
		this.pid = pid;
	}

	public Exchange getExchange() {
		return exchange;
	}

	public void setExchange(Exchange exchange) {
		this.exchange = exchange;
	}
}
