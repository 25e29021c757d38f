/*
 * The delivery counts for message mid; getStatusList replies carry an array of them.
 */
package com.milalia.eptt.core.common;

/**
 * Delivery counts of one sent message.
 */
public class MessageStatusMetaData {
	public int mid;
	public int total;
	public int received;
	public int opened;

	@Override
	public String toString() {
		return "mid=" + mid + ", total=" + total + ", received=" + received + ", opened=" + opened;
	}
}
