package com.milalia.eptt.core.internal;

/**
 * A unit of work that is processed when asked.
 */
public interface Processor {
	/**
	 * Runs one unit of work each time it is called.
	 */
	void process();
}
