/*
 * Writes each property of a Metadata object as a field of one JSON object, keeping booleans and
 * numbers as JSON primitives and rendering other values through the property's TextIO. Collections
 * are written by TextIO as one string, split on char 2 and turned into a JSON array, the form
 * MetadataJsonDeserializer joins back.
 */
package com.drasator.http.io;

import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * GSON serializer for {@code Metadata} instances.
 */
public final class MetadataJsonSerializer implements JsonSerializer<Metadata> {

	@Override
	public JsonElement serialize(final Metadata aMeta, Type typeOfSrc, JsonSerializationContext context) {
		final JsonObject aJson = new JsonObject();
		for (MetaProperty aProp: aMeta) {
			// The type checks run in order and each branch ends with continue, so a value takes
			// only the first form that matches.
			if (aMeta.get(aProp) instanceof Boolean) {
        		aJson.addProperty(aProp.getName(), (Boolean) aMeta.get(aProp));
        		continue;
        	}
			if (aMeta.get(aProp) instanceof Number) {
				Number aNumProp = (Number) aMeta.get(aProp);
        		// A NaN number is replaced by the property's default value, which is cast to
        		// Number and so has to be numeric.
        		aJson.addProperty(aProp.getName(), Numbers.isNaN(aNumProp) ? 
        				   (Number) aProp.getDefaultValue() : aNumProp);
        		continue;
        	}
			if (aMeta.get(aProp) instanceof Collection<?>) {
				String aCollectionSerialized  = aProp.getTextIO().write(aMeta.get(aProp)); 
				JsonArray aJsonArray = new JsonArray();
				String[] anElemsArr = aCollectionSerialized.split(String.valueOf((char) 2));
				for (String aStr: anElemsArr) {
					// Empty pieces are dropped, so an empty collection or a trailing separator
					// adds no element.
					if (!Strings.isNullOrEmpty(aStr)) {
						try {
							// A piece that parses as JSON keeps its JSON type; one that fails to
							// parse is kept as a plain string.
							aJsonArray.add(new JsonParser().parse(aStr));
						} catch (JsonParseException jpe) {
							aJsonArray.add(new JsonPrimitive(aStr));
						}
					}
				}
        		aJson.add(aProp.getName(), aJsonArray);
        		continue;
			}
			// Any other value becomes the string its TextIO writes.
			aJson.addProperty(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
		}
		return aJson;
	}

}
