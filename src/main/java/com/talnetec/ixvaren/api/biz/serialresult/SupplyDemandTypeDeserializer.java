/*
 * Maps a JSON number back to the SupplyDemandType constant with the same getVal(), by linear scan
 * of values().
 */
package com.talnetec.ixvaren.api.biz.serialresult;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnetec.ixvaren.model.SupplyDemand;

import java.lang.reflect.Type;

public class SupplyDemandTypeDeserializer implements JsonDeserializer<SupplyDemand.SupplyDemandType> {

	@Override
	public SupplyDemand.SupplyDemandType deserialize(JsonElement json, Type type,
													 JsonDeserializationContext context) throws JsonParseException {
		SupplyDemand.SupplyDemandType[] types = SupplyDemand.SupplyDemandType.values();
		for (SupplyDemand.SupplyDemandType type2 : types) {
			// Compares each constant with json.getAsInt(); Gson throws for an element that is not
			// numeric.
			if (type2.getVal() == json.getAsInt()) {
				return type2;
			}
		}
		// No matching value returns null rather than failing the parse.
		return null;
	}

}
