package com.ibm.jakarta.connector2.cics;

import jakarta.resource.ResourceException;

/**
 * A request the caller got wrong: a missing or foreign spec, a missing program name, a reply
 * asked for when none is pending. Nothing reached the back end.
 */
public class CICSUserInputException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public CICSUserInputException(String message) {
		super(message);
	}
}
