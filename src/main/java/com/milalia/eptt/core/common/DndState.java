package com.milalia.eptt.core.common;

/**
 * The do-not-disturb state of one contact or group.
 */
public class DndState {
	public List.Entry entry;
	public boolean state;

	public DndState(List.Entry entry, boolean state) {
		this.entry = entry;
		this.state = state;
	}
}
