/*
 * A checked exception that signals a duplicated assembly number. Its four constructors pass the
 * message and cause straight to Exception, so callers must declare or catch it.
 */
package com.alrilix.pigeon;

/**
 * Exception when there exists duplicated assembly No.<br/>
 * 
 * 
 */
public class DuplicatedAssemblyException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicatedAssemblyException() {
		super();
	}

	public DuplicatedAssemblyException(String message, Throwable cause) {
		super(message, cause);
	}

	public DuplicatedAssemblyException(String message) {
		super(message);
	}

	public DuplicatedAssemblyException(Throwable cause) {
		super(cause);
	}

}
