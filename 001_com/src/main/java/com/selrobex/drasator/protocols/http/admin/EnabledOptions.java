package com.selrobex.drasator.protocols.http.admin;

/**
 * <p>Options wrapper for indicating if something should be enabled or not.</p>
 */
public final class EnabledOptions extends JsonOptionsObject {
	private boolean enabled;

	/**
	 * The no-argument constructor leaves enabled false, which Gson also relies on when
	 * deserializing.
	 */
	public EnabledOptions() {
	}

	public EnabledOptions(boolean theEnabled) {
		enabled = theEnabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		enabled = enable;
	}
}
