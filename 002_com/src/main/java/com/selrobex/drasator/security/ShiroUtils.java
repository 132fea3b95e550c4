package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableList;

import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * <p>Access to the Shiro subject of the current thread: running as a subject, permission checks, the current user.</p>
 */
public final class ShiroUtils {
	private static final String ANONYMOUS = "anonymous";

	private ShiroUtils() {
	}

	/**
	 * <p>A callback that may throw.</p>
	 */
	@FunctionalInterface
	public interface CheckedRunnable {
		void run() throws Exception;
	}

	/**
	 * <p>Runs theRunnable with theSubject bound to the current thread, then restores the previous binding. A null subject just runs it.</p>
	 */
	public static void checkedExecuteAs(final Subject theSubject, final CheckedRunnable theRunnable) throws Exception {
		if (theSubject == null) {
			theRunnable.run();
			return;
		}
		// The previous binding is kept so that a nested call leaves the outer subject bound when
		// it returns.
		final Subject aPrevious = ThreadContext.getSubject();
		ThreadContext.bind(theSubject);
		try {
			theRunnable.run();
		}
		finally {
			// Unbinding rather than leaving this subject in place means a thread that had no
			// subject before ends with none, and later work on the thread does not run as this
			// subject.
			if (aPrevious != null) {
				ThreadContext.bind(aPrevious);
			}
			else {
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * <p>Throws {@link DrasatorAuthorizationException} unless the current subject may do theAction on the resource theResource ("*" = all) of theType.</p>
	 */
	public static void check(final ActionType theAction, final ResourceType theType, final String theResource) {
		final Subject aSubject = ThreadContext.getSubject();
		// No bound subject counts as a denial. The true flag makes the wildcard case sensitive, so
		// resource names must match exactly.
		if (aSubject == null || !aSubject.isPermitted(new WildcardPermission(Permission.wildcard(theAction, theType, ImmutableList.of(theResource)), true))) {
			throw new DrasatorAuthorizationException(String.format("User '%s' does not have '%s' permission over %s:%s", currentUser(), theAction, theType.id(), theResource));
		}
	}

	/**
	 * <p>The name of the current subject's principal, or "anonymous".</p>
	 */
	public static String currentUser() {
		final Subject aSubject = ThreadContext.getSubject();
		// A subject with a null principal is reported as anonymous, as is no subject at all.
		return aSubject != null && aSubject.getPrincipal() != null ? aSubject.getPrincipal().toString() : ANONYMOUS;
	}
}
