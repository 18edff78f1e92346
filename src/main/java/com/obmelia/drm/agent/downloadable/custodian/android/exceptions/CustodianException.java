/*
 * Unchecked exception that carries a CustodianError code along with its message and optional
 * cause, so callers can branch on the kind of error. Both wrapper classes here throw it with
 * INVALID_STATE after destroy.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.exceptions;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * This is a runtime exception that wraps any {@link CustodianError} conditions.
 */
public class CustodianException extends RuntimeException {
	/**
	 * Stored without a null check. getCustodianError returns whatever was passed in.
	 */
	private final CustodianError _custodianError;

	public CustodianException (final String message, final CustodianError custodianError) {
		super(message);
		_custodianError = custodianError;
	}

	public CustodianException (final String message, final CustodianError custodianError, final Throwable cause) {
		super(message, cause);
		_custodianError = custodianError;
	}

	public CustodianError getCustodianError () {
		return _custodianError;
	}
}
