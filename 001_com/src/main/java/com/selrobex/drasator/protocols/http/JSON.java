/*
 * Builds one shared Gson instance with custom adapters for MetadataOptions, CommitResult, TxInfo
 * and Metadata, and wraps it in helpers that turn objects into JSON strings or trees and parse
 * them back. The instance is made once when the class loads and is then only read.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.http.io.MetadataJsonDeserializer;
import com.drasator.http.io.MetadataJsonSerializer;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptionsDeserializer;
import com.selrobex.drasator.protocols.http.admin.MetadataOptionsSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * <p>
 * A simple wrapper for Google's GSON library for converting Java Objects to
 * JSON. This is configured specifically for the Drasator classes
 * which require an adapter.
 * </p>
 */
public abstract class JSON {

	public static final Gson GSON;
	
	static {
		// Registrations are tied to the exact class; CommitResult gets only a deserializer, so
		// writing it falls back to Gson's default field-based output.
		GsonBuilder builder = new GsonBuilder().
			registerTypeAdapter(MetadataOptions.class, new MetadataOptionsSerializer()).
			registerTypeAdapter(MetadataOptions.class, new MetadataOptionsDeserializer()).
			registerTypeAdapter(CommitResult.class, new CommitResultDeserializer()).
			registerTypeAdapter(TxInfo.class, new TxInfoAdapter()).
			registerTypeAdapter(Metadata.class, new MetadataJsonSerializer()).
			registerTypeAdapter(Metadata.class, new MetadataJsonDeserializer());
		GSON = builder.create();
	}

	/**
	 * Serializes theObj.
	 */
	public String toJsonString(Object theObj) {
		return GSON.toJson(theObj);
	}

	public static JsonObject toJson(Object theObj) {
		// getAsJsonObject throws IllegalStateException when the tree is not an object, as for a
		// string, number or list.
		return GSON.toJsonTree(theObj).getAsJsonObject();
	}

	public static JsonElement toJson(Object theObj, Type theType) {
		// The explicit Type keeps generic details, such as a list's element type, that
		// theObj.getClass() would lose.
		return GSON.toJsonTree(theObj, theType);
	}

	public static <T> T fromJsonString(String theJson, Class<T> theClass) {
		return GSON.fromJson(theJson, theClass);
	}

	public static <T> T fromJsonString(String theJson, Type theType) {
		return GSON.fromJson(theJson, theType);
	}

	public static JsonElement parse(String theJson) {
		// Parses to a generic tree only; none of the registered adapters take part.
		return JsonParser.parseString(theJson);
	}

	public static Gson getGson() {
		return GSON;
	}
}
