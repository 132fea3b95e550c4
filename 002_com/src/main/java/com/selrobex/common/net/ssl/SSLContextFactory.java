/*
 * Builds a TLS SSLContext by loading key and trust stores from files and passing them to the
 * platform's default-algorithm key and trust manager factories. createSSLContext does the wiring,
 * and load opens and reads each store file. Any security or I/O failure is rewrapped as an
 * SSLException that keeps the original cause.
 */
package com.selrobex.common.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>Creates TLS contexts from key and trust store files.</p>
 */
public final class SSLContextFactory {
	private SSLContextFactory() {
	}

	/**
	 * <p>A TLS context with the keys of theKeyStore and the certificates trusted by theTrustStore. A null store path gives
	 * the default managers of that kind; a null type the default key store type.</p>
	 */
	public static SSLContext createSSLContext(final String theKeyStoreType, final String theKeyStore, final char[] theKeyPwd,
	                                          final String theTrustStoreType, final String theTrustStore, final char[] theTrustPwd) throws SSLException {
		try {
			KeyManager[] aKeyManagers = null;
			// When no store is given, the managers stay null, and SSLContext.init then picks the
			// installed providers' defaults for that kind.
			if (theKeyStore != null) {
				final KeyManagerFactory aFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The same password array both loads the store and unlocks its private keys.
				aFactory.init(load(theKeyStoreType, theKeyStore, theKeyPwd), theKeyPwd);
				aKeyManagers = aFactory.getKeyManagers();
			}
			TrustManager[] aTrustManagers = null;
			if (theTrustStore != null) {
				final TrustManagerFactory aFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Trust managers need no key password, so the trust password only serves to load
				// the store.
				aFactory.init(load(theTrustStoreType, theTrustStore, theTrustPwd));
				aTrustManagers = aFactory.getTrustManagers();
			}
			final SSLContext aContext = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the context use its default source of randomness.
			aContext.init(aKeyManagers, aTrustManagers, null);
			return aContext;
		}
		catch (GeneralSecurityException | IOException e) {
			// The message carries the cause's text, so the reason shows without unwrapping.
			throw new SSLException("Cannot create the SSL context: " + e.getMessage(), e);
		}
	}

	private static KeyStore load(final String theType, final String thePath, final char[] thePwd) throws GeneralSecurityException, IOException {
		final KeyStore aStore = KeyStore.getInstance(theType != null ? theType : KeyStore.getDefaultType());
		// try-with-resources closes the file even when load throws, for example on a wrong
		// password.
		try (InputStream aIn = Files.newInputStream(Paths.get(thePath))) {
			aStore.load(aIn, thePwd);
		}
		return aStore;
	}
}
