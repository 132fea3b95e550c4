/*
 * Holds a list of PermissionsOptions for JSON transfer and converts between that list and
 * Permission objects through the per-item static converters of PermissionsOptions.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.security.Permission;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

/**
 * <p>Wrapper object for an array of permissions</p>
 */
public final class PermissionList extends JsonOptionsObject {
	/**
	 * Makes Gson use the key "permissions" for this field.
	 */
	@SerializedName(value = "permissions")
	private List<PermissionsOptions> mPermissions;

	public PermissionList() {
		this(Lists.<PermissionsOptions>newArrayList());
	}

	public PermissionList(final List<PermissionsOptions> thePermissions) {
		mPermissions = thePermissions;
	}

	public List<PermissionsOptions> getPermissions() {
		return mPermissions;
	}

	public void setPermissions(final List<PermissionsOptions> thePermissions) {
		mPermissions = thePermissions;
	}

	/**
	 * Builds one Permission per entry in list order, all with the same subject, because the
	 * subject is not stored in the list and must come from the caller.
	 */
	public static Collection<Permission> toPermissions(final String theSubject, final PermissionList theList) {
		List<Permission> aList = Lists.newArrayListWithExpectedSize(theList.getPermissions().size());
		for (PermissionsOptions aOpts : theList.getPermissions()) {
			aList.add(PermissionsOptions.toPermission(theSubject, aOpts));
		}
		return aList;
	}

	/**
	 * The reverse direction drops each Permission's subject, since PermissionsOptions has no field
	 * for it.
	 */
	public static PermissionList toPermissionList(final Collection<Permission> thePermissions) {
		List<PermissionsOptions> aPerms = Lists.newArrayListWithExpectedSize(thePermissions.size());
		for (Permission aPerm : thePermissions) {
			aPerms.add(PermissionsOptions.toPermissionsOptions(aPerm));
		}

		return new PermissionList(aPerms);
	}
}
