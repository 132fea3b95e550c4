package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.selrobex.drasator.security.ShiroUtils.check;

/**
 * <p>Manages the roles of a {@link SecurityStore}. Each call checks the current user's permission over the ROLE resource first.</p>
 */
public final class RoleManager {
	private final SecurityStore mStore;

	RoleManager(final SecurityStore theStore) {
		mStore = theStore;
	}

	public Collection<String> getAllRoles() {
		// Listing the roles needs READ over every role, "*".
		check(ActionType.READ, CoreResourceType.ROLE, "*");
		return mStore.read(d -> ImmutableList.copyOf(d.roles));
	}

	public void addRole(final String theName) {
		// Checked before the permission, so a missing name fails as a bad argument, not as
		// unauthorized.
		checkArgument(theName != null && !theName.isEmpty(), "A role name is required");
		check(ActionType.CREATE, CoreResourceType.ROLE, theName);
		mStore.write(d -> {
			// TreeSet.add gives false for a name already present; the throw leaves write before
			// anything is saved.
			if (!d.roles.add(theName)) {
				throw new ResourceExistsException("Role '" + theName + "' already exists");
			}
		});
	}

	/**
	 * <p>Deletes the role and its permissions. A role that users still hold is taken from them with theForce, otherwise
	 * the call fails with {@link ResourceInUseException}.</p>
	 */
	public void deleteRole(final String theName, final boolean theForce) {
		check(ActionType.DELETE, CoreResourceType.ROLE, theName);
		mStore.write(d -> {
			// All checks come before the first change, since write saves whatever state the change
			// leaves behind.
			SecurityStore.role(d, theName);
			final List<String> aUsers = usersWithRole(d, theName);
			if (!theForce && !aUsers.isEmpty()) {
				throw new ResourceInUseException("Role '" + theName + "' is still held by " + aUsers + "; delete it with force");
			}
			// Taken from every user first, so no user keeps a role that no longer exists.
			d.users.values().forEach(u -> u.roles.remove(theName));
			d.rolePerms.removeIf(p -> p.getSubject().equals(theName));
			d.roles.remove(theName);
		});
	}

	public Collection<String> getUsersWithRole(final String theName) {
		check(ActionType.READ, CoreResourceType.ROLE, theName);
		return mStore.read(d -> {
			SecurityStore.role(d, theName);
			return usersWithRole(d, theName);
		});
	}

	private static List<String> usersWithRole(final SecurityStore.Data theData, final String theRole) {
		// The users come in name order, since the users map is a TreeMap.
		return theData.users.entrySet().stream().filter(e -> e.getValue().roles.contains(theRole)).map(e -> e.getKey()).collect(Collectors.toList());
	}
}
