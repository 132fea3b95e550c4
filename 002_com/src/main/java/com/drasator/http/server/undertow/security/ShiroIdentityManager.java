/*
 * Adapts a Shiro SecurityManager to Undertow's IdentityManager so that password and Kerberos/GSS
 * logins run through Shiro. Each credential check builds a fresh Subject, logs it in, wraps the
 * result in a SubjectAccount and binds that subject to the current thread's Shiro ThreadContext.
 * Any failure returns null, which Undertow treats as not authenticated. For Kerberos, the
 * principal name is first mapped to a local user name using the server options. Re-verification
 * accepts only SubjectAccounts whose subject is still authenticated.
 */
package com.drasator.http.server.undertow.security;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;
import com.drasator.http.server.ServerOptions;

import io.undertow.security.idm.Account;
import io.undertow.security.idm.Credential;
import io.undertow.security.idm.GSSContextCredential;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShiroIdentityManager implements IdentityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShiroIdentityManager.class);

    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;
    private final Options mServerOptions;

    /**
     * Null is how IdentityManager signals a rejected login.
     */
    private static final Account NOT_AUTHORIZED = null;


    public ShiroIdentityManager(final org.apache.shiro.mgt.SecurityManager theSecurityManager, final Options theServerOptions) {
        mSecurityManager = theSecurityManager;
        mServerOptions = theServerOptions;
    }

    @Override
    public Account verify(final Account account) {
        LOGGER.debug("verify {}", account.toString());
        // Other Account types, or a subject that is no longer authenticated, are rejected.
        if (account instanceof SubjectAccount && ((SubjectAccount) account).mSubject.isAuthenticated()) {
            return account;
        }

        return NOT_AUTHORIZED;
    }

    @Override
    public Account verify(final String theUser, final Credential theCredentials) {
        Account aAccount = NOT_AUTHORIZED;

        if (theCredentials instanceof PasswordCredential) {
            final char[] aPwd = ((PasswordCredential) theCredentials).getPassword();

            // A new subject is built for each attempt, so nothing from an earlier login on this
            // thread carries over.
            Subject aSubject = new Subject.Builder(mSecurityManager).buildSubject();

            try {
                // login returns the authenticated subject or throws AuthenticationException, which
                // leaves aAccount null; non-password credentials skip straight to returning null.
                aSubject = mSecurityManager.login(aSubject, new UsernamePasswordToken(theUser, aPwd));
                aAccount = new SubjectAccount(aSubject);

                // Binding lets code later on this thread, such as route dispatch reading
                // ThreadContext.getSubject(), run as this user.
                ThreadContext.bind(aSubject);
            } catch (AuthenticationException e) {
                LOGGER.debug("Authorization failed for {}", theUser, e);
            }
        }

        return aAccount;
    }

    /* Perform any substitutions for kerberos user name as configured */
    private String translateGssName(String aGssName) {

        // An exact match with the configured admin principal maps to "admin" and bypasses the
        // regex translation.
        String aAdminPrincipal = mServerOptions.get(ServerOptions.KRB5_ADMIN_PRINCIPAL);
        if (aAdminPrincipal != null && aAdminPrincipal.equals(aGssName)) {
            LOGGER.info("Default krb5 admin user has connected");
            return "admin";
        }


        // The option has the form "pattern:replacement", and the pattern is a regex applied to
        // every match; for example, "^svc-:app-" turns "svc-backup@R" into "app-backup@R". Because
        // the option is split on every colon, a colon can't appear in either half.
        String aRegEx = mServerOptions.get(ServerOptions.KRB5_USERNAME_TRANSLATION);
        if (aRegEx != null && !aRegEx.equals("")) {
            String[] aParts = aRegEx.split(":");
            LOGGER.debug("Translating name.  Subbing {} with {}", aParts[0], aParts[1]);
            return aGssName.replaceAll(aParts[0], aParts[1]);
        } else {
            return aGssName;
        }

    }
    @Override
    public Account verify(final Credential theCredentials) {
        LOGGER.debug("Verifying by credential {}", theCredentials);

		// Only GSS context credentials are handled; any other credential type returns null.
		if (theCredentials instanceof GSSContextCredential){
            try {
                GSSContextCredential aCred = (GSSContextCredential)theCredentials;
                GSSContext aTempContext = aCred.getGssContext();
                GSSName aTempName = aTempContext.getSrcName();

                LOGGER.debug("GSS Context: target: {}  source: {}", aTempContext.getTargName(), aTempName);


                // Without a source principal there is no name to log in as, so the attempt is
                // rejected.
                if (aTempName == null) {
                    LOGGER.warn("Null source name for GSS credential.");
                    return NOT_AUTHORIZED;
                }

                // Translate the Kerberos principal to Drasator principal
                String aGssName = aTempName.toString();
                String aDrasatorName = translateGssName(aGssName);
                LOGGER.debug("Translated gss credential {} to {}", aGssName, aDrasatorName);

                Subject aSubject = new Subject.Builder(mSecurityManager).buildSubject();
                // Both names go to the token: the raw Kerberos principal and the translated
                // Drasator user.
                aSubject = mSecurityManager.login(aSubject, new Krb5AuthenticationToken(aGssName, aDrasatorName));
                Account aAccount = new SubjectAccount(aSubject);
                // As in the password path, the authenticated subject is bound to this thread for
                // later request handling.
                ThreadContext.bind(aSubject);
                return aAccount;
            }
			catch (Exception aEx) {
			    // Any failure, including a rejected Shiro login, is logged and ends in null.
			    LOGGER.error("Credential based login failed", aEx);

			}
		}

        return NOT_AUTHORIZED;
    }

    private static final class SubjectAccount implements Account {

        private final Subject mSubject;

        SubjectAccount(final Subject theSubject) {
            mSubject = theSubject;
        }

        @Override
        public Principal getPrincipal() {
            // The name is read from the subject's principal each time getName is called, not
            // captured when the account is created.
            return () -> mSubject.getPrincipal().toString();
        }

        @Override
        public Set<String> getRoles() {
            // No roles are reported to Undertow.
            return Collections.emptySet();
        }
    }
}
