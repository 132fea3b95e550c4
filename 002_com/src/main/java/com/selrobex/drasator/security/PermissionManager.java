package com.selrobex.drasator.security;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>Manages the permissions of the users and roles of a {@link SecurityStore}. Reading needs READ over the PERMISSION
 * resource of the user or role (users may read their own); granting and revoking need GRANT or REVOKE over the PERMISSION
 * resource of the subject, or else over every resource the permission names.</p>
 */
public final class PermissionManager {
	private final SecurityStore mStore;

	PermissionManager(final SecurityStore theStore) {
		mStore = theStore;
	}

	public Collection<Permission> getRolePerms(final String theRole) {
		// Checked before the store is read, so a caller without the permission cannot learn
		// whether the role exists.
		ShiroUtils.check(ActionType.READ, CoreResourceType.PERMISSION, theRole);
		return mStore.read(d -> {
			// An unknown role fails with ResourceNotFoundException rather than answering an empty
			// list.
			SecurityStore.role(d, theRole);
			return of(d.rolePerms, theRole);
		});
	}

	public Collection<Permission> getUserPerms(final String theUser) {
		// Users may read their own permissions without holding READ over them.
		SecurityStore.checkUnlessSelf(ActionType.READ, CoreResourceType.PERMISSION, theUser);
		return mStore.read(d -> {
			SecurityStore.user(d, theUser);
			return of(d.userPerms, theUser);
		});
	}

	/**
	 * <p>The user's own permissions, those of its roles, and ALL over everything for a superuser.</p>
	 */
	public Collection<Permission> getEffectiveUserPerms(final String theUser) {
		SecurityStore.checkUnlessSelf(ActionType.READ, CoreResourceType.PERMISSION, theUser);
		return mStore.read(d -> {
			SecurityStore.user(d, theUser);
			return mStore.effective(d, theUser);
		});
	}

	public void addRolePerm(final Permission thePerm) {
		// The role must exist; that is checked inside the write before the list changes, as write
		// requires.
		SecurityStore.checkGrant(ActionType.GRANT, thePerm);
		mStore.write(d -> {
			SecurityStore.role(d, thePerm.getSubject());
			add(d.rolePerms, thePerm);
		});
	}

	public void addUserPerm(final Permission thePerm) {
		SecurityStore.checkGrant(ActionType.GRANT, thePerm);
		mStore.write(d -> {
			SecurityStore.user(d, thePerm.getSubject());
			add(d.userPerms, thePerm);
		});
	}

	public void deleteRolePerm(final Permission thePerm) {
		SecurityStore.checkGrant(ActionType.REVOKE, thePerm);
		mStore.write(d -> {
			SecurityStore.role(d, thePerm.getSubject());
			remove(d.rolePerms, thePerm);
		});
	}

	public void deleteUserPerm(final Permission thePerm) {
		SecurityStore.checkGrant(ActionType.REVOKE, thePerm);
		mStore.write(d -> {
			SecurityStore.user(d, thePerm.getSubject());
			remove(d.userPerms, thePerm);
		});
	}

	private static List<Permission> of(final List<Permission> thePerms, final String theSubject) {
		// A new list; changing it leaves the store untouched.
		return thePerms.stream().filter(p -> p.getSubject().equals(theSubject)).collect(Collectors.toList());
	}

	private static void add(final List<Permission> thePerms, final Permission thePerm) {
		// Granting a permission already held does nothing, so the lists never hold duplicates.
		if (!thePerms.contains(thePerm)) {
			thePerms.add(thePerm);
		}
	}

	private static void remove(final List<Permission> thePerms, final Permission thePerm) {
		// Revoking a permission that is not held is an error, unlike granting one twice.
		if (!thePerms.remove(thePerm)) {
			throw new ResourceNotFoundException("'" + thePerm.getSubject() + "' does not have the permission " + thePerm.wildcard());
		}
	}
}
