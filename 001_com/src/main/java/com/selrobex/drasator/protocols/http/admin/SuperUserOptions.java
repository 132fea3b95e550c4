package com.selrobex.drasator.protocols.http.admin;

/**
 * <p>Options wrapper for indicating whether or not a user is a superuser.</p>
 */
public final class SuperUserOptions extends JsonOptionsObject {
	private boolean superuser;

	/**
	 * Defaults to false, which Gson also gets when the field is missing.
	 */
	public SuperUserOptions() {
	}

	public SuperUserOptions(boolean theSuperuser) {
		superuser = theSuperuser;
	}

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(boolean superuser) {
		this.superuser = superuser;
	}
}
