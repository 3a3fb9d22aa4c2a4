/*
 * Saves, finds and removes NMR exchanges in a NeoDatis object database file at a fixed path, keyed
 * by a Long pid that ODBExchange stores next to each exchange. Each static method opens the
 * database itself and closes it in a finally block, so calls share no open handle. store adds a
 * record and commits it. load and delete query by pid, return null when nothing matches, and
 * otherwise return the exchange.
 */
package org.lanrovo.exchanges;

import org.apache.servicemix.nmr.api.Exchange;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.criteria.Where;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;

public class ExchangeStore {
	
	/**
	 * Must equal the field name in ODBExchange, since the criteria queries match on that field by
	 * name.
	 */
	private static final String PID = "pid";
	private static final String ODB_ATTACHMENT_STORE = "/tmp/store/odb.exchanges";

	public static void store(Long pid, Exchange ex) {
		ODB odb = null;
		try {
			odb = ODBFactory.open(ODB_ATTACHMENT_STORE);
			ODBExchange odbEx = new ODBExchange(pid, ex);
			odb.store(odbEx);
			odb.commit();
		} finally {
			if (odb != null)
				odb.close();
		}
	}
	
	public static Exchange load(Long pid) {
		ODB odb = null;
		try {
			odb = ODBFactory.open(ODB_ATTACHMENT_STORE);
			IQuery query = new CriteriaQuery(ODBExchange.class, Where.equal(
					PID, pid));
			Objects odbExchanges = odb.getObjects(query);
			if (odbExchanges.size() == 0)
				return null; // Not found.

			// store never checks for an existing pid, so duplicates can exist, and load refuses to
			// choose among them.
			if (odbExchanges.size() != 1)
				throw new RuntimeException(
						"ExchangeStore: found more than one attachment with pid: "
								+ pid);

			ODBExchange odbEx = (ODBExchange) odbExchanges
					.next();
			return odbEx.getExchange();
		} finally {
			if (odb != null)
				odb.close();
		}		
	}
	
	public static Exchange delete(Long pid) {
		ODB odb = null;
		try {		
			odb = ODBFactory.open(ODB_ATTACHMENT_STORE);
			IQuery query = new CriteriaQuery(ODBExchange.class, Where.equal(
					PID, pid));
			Objects odbExchanges = odb.getObjects(query);
			if (odbExchanges.size() == 0)
				return null; // Not found.

			// Every duplicate is deleted before the exception is thrown.
			if (odbExchanges.size() != 1) {
				while (odbExchanges.hasNext()) {
					odb.delete(odbExchanges.next());
				}
				
				throw new RuntimeException(
						"ExchangeStore: found more than one attachment with pid: "
								+ pid);
			}

			ODBExchange odbEx = (ODBExchange) odbExchanges
					.next();
			// Read before deleting so the removed exchange can still be returned.
			Exchange result = odbEx.getExchange();
			odb.delete(odbEx);
			return result;
		} finally {
			if (odb != null)
				odb.close();
		}
	}
}
