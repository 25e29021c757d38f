package com.milalia.eptt.core.common;

import java.io.Serializable;

/**
 * The success part of a list management reply, read by Gson: one page of search results.
 */
public class ListManagementResponse {
	public static final class LmEntry implements Serializable {
		public int id;
		public String name;
		public String customer;

		public LmEntry() {
		}

		public LmEntry(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public int totalResults;
	public int pageNumber;
	public LmEntry[] results;
}
