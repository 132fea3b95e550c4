package com.selrobex.drasator.security.krb5;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * <p>A login already verified by Kerberos (GSSAPI): the principal is the server user the Kerberos principal translates to,
 * the credentials are the Kerberos principal.</p>
 */
public final class Krb5AuthenticationToken implements AuthenticationToken {
	private final String mGssPrincipal;
	private final String mUser;

	public Krb5AuthenticationToken(final String theGssPrincipal, final String theTranslatedUser) {
		mGssPrincipal = theGssPrincipal;
		mUser = theTranslatedUser;
	}

	/**
	 * Shiro takes the translated server user as the identity.
	 */
	@Override
	public Object getPrincipal() {
		return mUser;
	}

	/**
	 * There is no password; the Kerberos principal name stands as the credentials.
	 */
	@Override
	public Object getCredentials() {
		return mGssPrincipal;
	}
}
