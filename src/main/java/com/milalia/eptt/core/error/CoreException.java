/*
 * An unchecked exception that carries only a message string.
 */
package com.milalia.eptt.core.error;

public class CoreException extends RuntimeException {
	public CoreException(String error) {
		super(error);
	}
}
