package com.selrobex.drasator.security.krb5;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * <p>The server's Kerberos login: a JAAS Krb5LoginModule login of the service principal from a keytab, as an acceptor.</p>
 */
public final class KrbServiceCredential {
	private final Subject mSubject;
	private final Oid[] mOids;

	/**
	 * <p>Logs theName (the JAAS configuration name) in as thePrincipal with the keys of theKeytab; fails with LoginException, also when the keytab holds no keys for it.</p>
	 */
	public KrbServiceCredential(final GSSManager theManager, final String theName, final File theKeytab, final KerberosPrincipal thePrincipal, final Boolean theDebug) throws LoginException, GSSException {
		// The login of an acceptor does not read the keytab yet, so a missing or wrong keytab would only show at the first request.
		if (KeyTab.getInstance(thePrincipal, theKeytab).getKeys(thePrincipal).length == 0) {
			throw new LoginException("The keytab " + theKeytab + " holds no keys for " + thePrincipal);
		}
		// useKeyTab with doNotPrompt means the login never asks for a password. storeKey keeps the
		// keys in the subject for accepting contexts. isInitiator false makes this an acceptor
		// only.
		final AppConfigurationEntry[] aEntries = {
			new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
			                          ImmutableMap.<String, String>builder()
			                                      .put("useKeyTab", "true")
			                                      .put("keyTab", theKeytab.getAbsolutePath())
			                                      .put("principal", thePrincipal.getName())
			                                      .put("storeKey", "true")
			                                      .put("isInitiator", "false")
			                                      .put("doNotPrompt", "true")
			                                      .put("debug", String.valueOf(Boolean.TRUE.equals(theDebug)))
			                                      .build())
		};
		// The configuration ignores the entry name and always returns these entries, so theName
		// only names the login context.
		final LoginContext aContext = new LoginContext(theName, new Subject(), null, new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(final String theEntry) {
				return aEntries;
			}
		});
		aContext.login();
		// This is the subject the login filled in, holding the stored keys.
		mSubject = aContext.getSubject();
		// Kerberos V5 and SPNEGO, as far as the GSS manager supports them.
		final Oid[] aMechs = theManager.getMechs();
		// A null mechanism list from the manager keeps both. Otherwise only supported ones are
		// kept, so the array can be empty.
		mOids = Arrays.stream(new Oid[] { new Oid("1.2.840.113554.1.2.2"), new Oid("1.3.6.1.5.5.2") })
		              .filter(o -> aMechs == null || Arrays.asList(aMechs).contains(o))
		              .toArray(Oid[]::new);
	}

	/**
	 * <p>The logged-in subject holding the service keys.</p>
	 */
	public Subject getSubject() {
		return mSubject;
	}

	/**
	 * <p>The mechanisms to accept: Kerberos V5 and SPNEGO.</p>
	 */
	public Oid[] getSupportedOids() {
		return mOids;
	}
}
