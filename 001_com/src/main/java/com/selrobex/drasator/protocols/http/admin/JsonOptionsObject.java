/*
 * Base for option wrappers, whose toJsonString and toJsonObject both serialize the runtime
 * subclass with the shared Gson from JSON.getGson().
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.protocols.http.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * <p>Helper class for converting to JSON entities.</p>
 */
@Deprecated
public abstract class JsonOptionsObject {
	public String toJsonString() {
		return getGson().toJson(this);
	}

	public JsonObject toJsonObject() {
		// The cast assumes the object serializes to a JSON object tree.
		return (JsonObject) getGson().toJsonTree(this);
	}

	public static Gson getGson() {
		return JSON.getGson();
	}
}
