/*
 * Manages users in the store while enforcing the access rules. Each method first checks
 * permission, either through ShiroUtils.check, which throws DrasatorAuthorizationException, or
 * through SecurityStore.checkUnlessSelf. It then works on the store's data d inside an mStore.read
 * or mStore.write callback. setUserRoles is the one exception: its checks run inside the write
 * callback, because they depend on the user's current roles.
 */
package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import static com.google.common.base.Preconditions.checkArgument;
import static com.selrobex.drasator.security.ShiroUtils.check;

/**
 * <p>Manages the users of a {@link SecurityStore}. Each call checks the current user's permission first: over the USER
 * resource of the user, or GRANT/REVOKE over the ROLE given or taken; users may always read themselves and change their
 * own password.</p>
 */
public final class UserManager {
	/**
	 * The data is only reached inside read and write callbacks, never held outside them.
	 */
	private final SecurityStore mStore;

	UserManager(final SecurityStore theStore) {
		mStore = theStore;
	}

	public Collection<String> getAllUsers() {
		check(ActionType.READ, CoreResourceType.USER, "*");
		// The keys are copied into an ImmutableList, so the returned names do not change with
		// later writes.
		return mStore.read(d -> ImmutableList.copyOf(d.users.keySet()));
	}

	/**
	 * <p>Adds an enabled user; only a superuser may add another superuser.</p>
	 */
	public void addUser(final String theName, final boolean theSuperUser, final char[] thePassword) {
		// A null or empty name fails with IllegalArgumentException before any permission check.
		checkArgument(theName != null && !theName.isEmpty(), "A user name is required");
		check(ActionType.CREATE, CoreResourceType.USER, theName);
		if (theSuperUser) {
			// Creating a superuser also needs every action over every resource type.
			check(ActionType.ALL, CoreResourceType.ALL, "*");
		}
		mStore.write(d -> {
			if (d.users.containsKey(theName)) {
				throw new ResourceExistsException("User '" + theName + "' already exists");
			}
			d.users.put(theName, SecurityStore.newUser(thePassword, theSuperUser));
		});
	}

	public void changePassword(final String theName, final char[] thePassword) {
		// Unlike setUserEnabled, this lets a user change their own password without WRITE
		// permission.
		SecurityStore.checkUnlessSelf(ActionType.WRITE, CoreResourceType.USER, theName);
		mStore.write(d -> SecurityStore.setPassword(SecurityStore.user(d, theName), thePassword));
	}

	public Collection<String> getUserRoles(final String theName) {
		SecurityStore.checkUnlessSelf(ActionType.READ, CoreResourceType.USER, theName);
		return mStore.read(d -> ImmutableList.copyOf(SecurityStore.user(d, theName).roles));
	}

	/**
	 * <p>Replaces the roles of the user; needs GRANT over each added role and REVOKE over each removed one.</p>
	 */
	public void setUserRoles(final String theName, final List<String> theRoles) {
		mStore.write(d -> {
			final SecurityStore.User aUser = SecurityStore.user(d, theName);
			// Every requested role is looked up before any permission is checked.
			theRoles.forEach(r -> SecurityStore.role(d, r));
			// The TreeSet drops duplicates, so [b, c, c] becomes {b, c}.
			final TreeSet<String> aRoles = new TreeSet<>(theRoles);
			// For example, if the user has {a, b} and asks for [b, c], GRANT is checked for c and
			// REVOKE for a. The views are read before the assignment below, so a failed check
			// leaves the role set unchanged.
			Sets.difference(aRoles, aUser.roles).forEach(r -> check(ActionType.GRANT, CoreResourceType.ROLE, r));
			Sets.difference(aUser.roles, aRoles).forEach(r -> check(ActionType.REVOKE, CoreResourceType.ROLE, r));
			aUser.roles = aRoles;
		});
	}

	public void addUserRole(final String theName, final String theRole) {
		check(ActionType.GRANT, CoreResourceType.ROLE, theRole);
		mStore.write(d -> {
			final SecurityStore.User aUser = SecurityStore.user(d, theName);
			SecurityStore.role(d, theRole);
			// Adding a role the user already has changes nothing and does not fail.
			aUser.roles.add(theRole);
		});
	}

	public void deleteUserRole(final String theName, final String theRole) {
		check(ActionType.REVOKE, CoreResourceType.ROLE, theRole);
		mStore.write(d -> {
			// Unlike addUserRole, removing a role the user does not have is an error.
			if (!SecurityStore.user(d, theName).roles.remove(theRole)) {
				throw new ResourceNotFoundException("User '" + theName + "' does not have the role '" + theRole + "'");
			}
		});
	}

	public boolean isUserEnabled(final String theName) {
		SecurityStore.checkUnlessSelf(ActionType.READ, CoreResourceType.USER, theName);
		return mStore.read(d -> SecurityStore.user(d, theName).enabled);
	}

	public void setUserEnabled(final String theName, final boolean theEnabled) {
		check(ActionType.WRITE, CoreResourceType.USER, theName);
		mStore.write(d -> SecurityStore.user(d, theName).enabled = theEnabled);
	}

	public boolean isSuperUser(final String theName) {
		SecurityStore.checkUnlessSelf(ActionType.READ, CoreResourceType.USER, theName);
		return mStore.read(d -> SecurityStore.user(d, theName).superuser);
	}

	/**
	 * <p>Deletes the user and its own permissions.</p>
	 */
	public void deleteUser(final String theName) {
		check(ActionType.DELETE, CoreResourceType.USER, theName);
		mStore.write(d -> {
			// The lookup runs first because the map remove below is silent for unknown names.
			SecurityStore.user(d, theName);
			d.users.remove(theName);
			// Only permissions whose subject is this user are dropped; roles are left alone.
			d.userPerms.removeIf(p -> p.getSubject().equals(theName));
		});
	}
}
