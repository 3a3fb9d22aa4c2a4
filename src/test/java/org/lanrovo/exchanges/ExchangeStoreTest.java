/*
 * Checks ExchangeStore's store, load and delete by pid on exchanges made from Hosts.nmr, each
 * carrying a body, a header and a property. Each test uses its own pids, so the tests don't depend
 * on each other through the store.
 */
package org.lanrovo.exchanges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.apache.servicemix.nmr.api.Exchange;
import org.apache.servicemix.nmr.api.Pattern;
import org.junit.Test;
import org.lanrovo.example.Hosts;

public class ExchangeStoreTest {

	private static Exchange exchange() {
		Exchange exchange = Hosts.nmr.createChannel().createExchange(Pattern.InOut);
		exchange.getIn().setBody("<order/>");
		exchange.getIn().setHeader("header", "value");
		exchange.setProperty("property", "value");
		return exchange;
	}

	@Test
	public void loadGivesBackTheStoredExchange() {
		Exchange stored = exchange();
		ExchangeStore.store(101L, stored);
		Exchange loaded = ExchangeStore.load(101L);
		// Deleting before the assertions means a failed assertion does not leave pid 101 stored.
		ExchangeStore.delete(101L);
		// id, pattern, properties, in-message body and headers
		assertEquals(stored.display(true), loaded.display(true));
		// A pid that was never stored loads as null instead of throwing.
		assertNull(ExchangeStore.load(102L));
	}

	@Test
	public void deleteRemovesTheExchange() {
		ExchangeStore.store(103L, exchange());
		// delete returns the exchange it removed.
		assertEquals("<order/>", ExchangeStore.delete(103L).getIn().getBody());
		assertNull(ExchangeStore.load(103L));
		// Deleting the same pid a second time gives null.
		assertNull(ExchangeStore.delete(103L));
	}

	@Test
	public void storingAPidTwiceMakesLoadAndDeleteThrow() {
		ExchangeStore.store(104L, exchange());
		// The second store does not replace the first, so load and delete then throw.
		ExchangeStore.store(104L, exchange());
		try {
			ExchangeStore.load(104L);
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			ExchangeStore.delete(104L);
			fail();
		} catch (RuntimeException expected) {
		}
		// The delete that threw still removed the entries, since load now gives null rather than
		// throwing.
		assertNull(ExchangeStore.load(104L));
	}
}
