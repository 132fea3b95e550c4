/*
 * Builds a Metadata object from a JSON object by mapping each key to a known meta property and
 * parsing its value with that property's TextIO. Input that is null or not a JSON object yields an
 * empty Metadata rather than an error. Array values are joined with the char 2 separator, the same
 * one MetadataJsonSerializer splits collections on.
 */
package com.drasator.http.io;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * GSON deserializer for {@code Metadata} instances.
 */
public final class MetadataJsonDeserializer implements JsonDeserializer<Metadata> {

	@Override
	public Metadata deserialize(final JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		final Metadata aMetadata = Metadata.create();
		if (json != null && json.isJsonObject()) {
			final JsonObject topJSON = json.getAsJsonObject();
			for (Map.Entry<String, JsonElement> aProp : topJSON.entrySet()) {
            	final JsonElement aPropVal = aProp.getValue();
    			// Keys with no matching property are skipped, so unknown fields do not fail the
    			// parse.
    			final MetaProperty aMetaProp = getProperty(aProp.getKey());
    			if (aMetaProp != null) {// skip the unrecognized props.
    				if (aPropVal.isJsonArray()) {
	    				// Each element becomes text first: ["a", 2] gives a and 2, which are
	    				// joined as a, char 2, 2 before a single read.
	    				List<?> aStrValues = Lists.newArrayList(Iterables.transform(aPropVal.getAsJsonArray(), (anElem) -> getStringValue(anElem)));
	    				// An empty array maps straight to an empty list without calling read.
	    				aMetadata.set(aMetaProp, aStrValues.size() == 0 ? ImmutableList.of() : 
	    							aMetaProp.getTextIO().read(Joiner.on((char) 2).join(aStrValues)));
    				} else if (aPropVal.isJsonObject() && aPropVal.getAsJsonObject().has("value")) {
    				    // An object with a value field is read from that field alone; its other
    				    // fields are ignored.
    				    aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(aPropVal.getAsJsonObject().getAsJsonPrimitive("value").getAsString()));
    				} else {
    					aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(getStringValue(aPropVal))); 
    				}
    			}
            }
		}
		return aMetadata;
	}

	private MetaProperty getProperty(final String theKey) {
		MetaProperty aProp = MetaProperties.get(theKey);
		if (aProp == null && theKey.startsWith("dbms.")) 
			aProp = MetaProperties.get(theKey.substring(5)); // take out the dbms. part
		return aProp;
	}

	private String getStringValue(final JsonElement theElem) {
		// String primitives lose their quotes; numbers, booleans, objects and nulls keep their
		// JSON text, so 5 gives 5 and {"a":1} gives {"a":1}.
		return (theElem.isJsonPrimitive() && theElem.getAsJsonPrimitive().isString()) ? 
				 theElem.getAsJsonPrimitive().getAsString() : theElem.toString();
	}

}
