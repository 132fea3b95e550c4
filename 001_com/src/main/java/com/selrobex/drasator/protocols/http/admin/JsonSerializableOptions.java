/*
 * Parses a JSON string into a JsonOptionsObject subtype at construction with the shared Gson, then
 * keeps the result for getObject and for writing back out through the wrapped object's own
 * toJsonString or toJsonObject.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * <p>Wrapper for special handling of complex objects (e.g. Metadata) by our Gson serializers / deserializers.</p>
 */
@Deprecated
public final class JsonSerializableOptions<T extends JsonOptionsObject> {
	private T mObject;

	public JsonSerializableOptions(final String theJson, final Class<T> theClass) {
		mObject = this.fromJsonString(theJson, theClass);
	}

	/**
	 * The Type overload serves generic targets that a plain Class cannot express.
	 */
	public JsonSerializableOptions(final String theJson, final Type theType) {
		mObject = this.fromJsonString(theJson, theType);
	}

	public T getObject() {
		return mObject;
	}

	public void setObject(final T theObject) {
		mObject = theObject;
	}

	/**
	 * Both output methods delegate to the parsed object, so they need parsing to have produced
	 * one.
	 */
	public String toJsonString() {
		return mObject.toJsonString();
	}

	public JsonObject toJsonObject() {
		return mObject.toJsonObject();
	}

	private T fromJsonString(final String theJson, final Class<T> theClass) {
		return JsonOptionsObject.getGson().fromJson(theJson, theClass);
	}

	private T fromJsonString(final String theJson, final Type theType) {
		return JsonOptionsObject.getGson().fromJson(theJson, theType);
	}
}
