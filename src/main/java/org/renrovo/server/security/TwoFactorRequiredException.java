/*
 * Signals that a login still needs a verification code, with a fixed message.
 */
package org.renrovo.server.security;

public class TwoFactorRequiredException extends org.renrovo.core.security.SecurityException {

	private static final long serialVersionUID = 1L;

	public TwoFactorRequiredException() {
		super("A verification code is required");
	}
}
