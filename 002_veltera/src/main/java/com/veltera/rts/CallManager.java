package com.veltera.rts;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Manage the programs (as java class and/or resource bundle) called. It's used
 * for get back the previously called programs. Also manage any programs hold and resultsets.
 */
public class CallManager {
	private static class ResultSetOwner implements Consumer<ResultSet>,Comparable<ResultSetOwner> {
		ResultSet rs;
		final Integer withReturn; // not null
		ResultSetOwner(Integer wr) {
			withReturn = wr;
		}
		public void accept(ResultSet rs) {
			this.rs = rs;
		}
		@Override
		public int compareTo(ResultSetOwner o) {
			return withReturn -  o.withReturn;
		}
	}
	private static class CallObj {
		final Object call;
		Vector<ResultSetOwner> withReturnCursors;
		CallObj(Object call) {
			this.call = call;
		}
	}

	private Hashtable<String,CallObj>     ht = new Hashtable<String,CallObj>();
	private LinkedHashMap<String,CallObj> ht_rs;
	@SuppressWarnings("rawtypes")
	private HashMap                       threadLocalStorages = new HashMap();

	/**
	 * Add a call for a program in executing.
	 * @param name the program name.
	 * @param call the program.
	 */
	public void put(String name, Object call) {
		CallObj obj = new CallObj(call);
		ht.put(name, obj);
		if (ht_rs != null) {
			ht_rs.put(name, obj);
		}
		if (call instanceof ThreadLocalStorageProvider) {
			ThreadLocalStorageProvider tlsp = (ThreadLocalStorageProvider)call;
			String                     tlsName = tlsp.threadLocalStorageName();
			if (!threadLocalStorages.containsKey(tlsName)) {
				threadLocalStorages.put(tlsName, tlsp.newThreadLocalStorage());
			}
		}
	}

	/**
	 * Start collecting the programs whose resultsets and cursors (WITH RETURN)
	 * will be returned by getResults.
	 */
	public void registerResultSets() {
		ht_rs = new LinkedHashMap<String,CallObj>();
	}
	/**
	 * Get all the current active resultsets and cursors.
	 * @return the current active resultsets
	 */
	public ResultSet[] getResults() {

		if (ht_rs != null) {
			Vector<ResultSet> v = new Vector<ResultSet>();
			for (CallObj o : ht_rs.values()) {
				if (o.withReturnCursors != null) {
					Collections.sort(o.withReturnCursors);
					for (ResultSetOwner rso : o.withReturnCursors) {
						if (rso.rs != null) {
							v.addElement(rso.rs);
						}
					}
				}
			}
			ht_rs = null;
			return v.toArray(new ResultSet[v.size()]);
		}
		return new ResultSet[0];
	}

	/**
	 * Add a call cursor.
	 * @param name the program name.
	 * @param cursor the cursor.
	 */
	public void putEsqlCursor(String name, IEsqlCursor cursor) {
		CallObj o = ht.get(name);
		if (o != null) {
			if (o.withReturnCursors == null) {
				o.withReturnCursors = new Vector<ResultSetOwner>();
			}
			ResultSetOwner rso = new ResultSetOwner(cursor.getWithReturn());
			cursor.setResultSetListener(rso);
			int wr = cursor.getWithReturn();
			if (wr < Integer.MAX_VALUE) {
				int size = o.withReturnCursors.size();
				int i;
				for (i = 0; i < size; i++) {
					if (o.withReturnCursors.elementAt(i).withReturn == wr) {
						o.withReturnCursors.setElementAt(rso, i);
						break;
					}
				}
				if (i == size) {
					o.withReturnCursors.addElement(rso);
				}
			} else {
				o.withReturnCursors.addElement(rso);
			}
			if (ht_rs != null && !ht_rs.containsKey(name)) {
				ht_rs.put(name,o);
			}
		}
	}
	
	/**
	 * Get a program.
	 * @param name the program name.
	 * @return the program if it exists, null otherwise.
	 */
	public Object get(String name) {
		CallObj o =  ht.get(name);
		return o != null ? o.call : null;
	}

	/**
	 * Get a thread local storage of the program passed.
	 * @param call the program from which get the thread local storage, if it exists.
	 */
	public Object getThreadLocalStorage(VelteraCall call) {
		if (call instanceof ThreadLocalStorageProvider) {
			return threadLocalStorages.get(((ThreadLocalStorageProvider)call).threadLocalStorageName());
		}
		return null;
	}

	/**
	 * Remove a program.
	 * @param name the program name.
	 * @return the program if it exists, null otherwise.
	 */
	public Object remove(String name) {
		CallObj o = ht.remove(name);
		if (ht_rs != null) {
			ht_rs.remove(name);
		}
		Object call = o != null ? o.call : null;
		if (call instanceof ThreadLocalStorageProvider) {
			threadLocalStorages.remove(((ThreadLocalStorageProvider)call).threadLocalStorageName());
		}
		return call;
	}

	/**
	 * Get a collection with the program names added.
	 * @return a collection <STRONG>String</STRONG> with the name of the programs added.
	 */
	public Set<String> keySet() {
		return ht.keySet();
	}

	/**
	 * Get the size of the programs added.
	 * @return the number of the programs added.
	 */
	public int size() {
		return ht.size();
	}

	/**
	 * Delete all the programs stored.
	 */
	public void clear() {
		ht.clear();
		threadLocalStorages.clear();
		if (ht_rs != null) {
			ht_rs.clear();
		}
	}
}
