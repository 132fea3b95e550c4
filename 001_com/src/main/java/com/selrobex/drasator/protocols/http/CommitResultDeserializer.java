/*
 * Turns a JSON object holding numeric "added" and "removed" fields into a CommitResult, as the
 * Gson deserializer that JSON registers for that class.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

final class CommitResultDeserializer implements JsonDeserializer<CommitResult> {

    @Override
    public CommitResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject topJSON = json.getAsJsonObject();
        // Both fields must be present and numeric; a missing key yields a null primitive and the
        // call throws, and so does a non-object input at getAsJsonObject.
        return new CommitResult(topJSON.getAsJsonPrimitive("added").getAsLong(), topJSON.getAsJsonPrimitive("removed").getAsLong());
    }
}
