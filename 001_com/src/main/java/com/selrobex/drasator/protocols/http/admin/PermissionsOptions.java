/*
 * Describes one permission as an action string, a resource type string and a list of resource
 * names, with static methods converting to and from Permission.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;

import java.util.Collections;
import java.util.List;

/**
 * <p>Main wrapper for permissions objects</p>
 */
public final class PermissionsOptions extends JsonOptionsObject {
	private String action;
	private String resource_type;
	private List<String> resource;

	public String getAction() {
		return action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public String getResourceType() {
		return resource_type;
	}

	public void setResourceType(final String resource_type) {
		this.resource_type = resource_type;
	}

	public List<String> getResources() {
		return resource;
	}

	/**
	 * Wraps a single name in a one-element immutable list, so later adds to getResources fail.
	 */
	public void setResources(final String resource) {
		this.resource = Collections.singletonList(resource);
	}

	public void setResources(final List<String> resource) {
		this.resource = resource;
	}

	/**
	 * Parses the action with ActionType.fromString and the resource type with Permissions.type,
	 * then combines them with the caller's subject and the resource list.
	 */
	public static Permission toPermission(final String theSubject, final PermissionsOptions thePermOptions) {
		return Permissions.create(theSubject,
				ActionType.fromString(thePermOptions.getAction()),
				Permissions.type(thePermOptions.getResourceType()),
				thePermOptions.getResources());
	}

	/**
	 * Records the action through name() and the resource type through id(), while the subject is
	 * not carried over.
	 */
	public static PermissionsOptions toPermissionsOptions(final Permission thePermission) {
		PermissionsOptions aOpts = new PermissionsOptions();
		aOpts.setResourceType(thePermission.getResourceType().id());
		aOpts.setAction(thePermission.getActionType().name());
		aOpts.setResources(thePermission.getResourceNames());

		return aOpts;
	}
}
