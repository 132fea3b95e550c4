/*
 * Converts TxInfo to and from a JSON object with "id", "db", "user" and "startTime" fields; JSON
 * registers it for both directions.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.ImmutableTxInfo;
import com.selrobex.drasator.TxInfo;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

final class TxInfoAdapter implements JsonDeserializer<TxInfo>, JsonSerializer<TxInfo> {
    @Override
    public TxInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject aObj = json.getAsJsonObject();

        // The id is stored as text; UUID.fromString throws IllegalArgumentException on a malformed
        // value, and a missing field throws before that.
        UUID aID = UUID.fromString(aObj.getAsJsonPrimitive("id").getAsString());

        String aDb = aObj.getAsJsonPrimitive("db").getAsString();
        String aUser = aObj.getAsJsonPrimitive("user").getAsString();
        long aStartTime = aObj.getAsJsonPrimitive("startTime").getAsLong();

        // The result is always an ImmutableTxInfo, whatever TxInfo type was written.
        return new ImmutableTxInfo(aID, aDb, aUser, aStartTime);
    }

    @Override
    public JsonElement serialize(TxInfo theTxInfo, Type type, JsonSerializationContext context) {
        JsonObject aObj = new JsonObject();

        // These keys must match those read in deserialize, or a written transaction cannot be read
        // back.
        aObj.addProperty("id", theTxInfo.getID().toString());
        aObj.addProperty("db", theTxInfo.getDB());
        aObj.addProperty("user", theTxInfo.getUser());
        // The start time is written as a JSON number, which deserialize reads back as a long.
        aObj.addProperty("startTime", theTxInfo.getStartTime());

        return aObj;
    }
}
