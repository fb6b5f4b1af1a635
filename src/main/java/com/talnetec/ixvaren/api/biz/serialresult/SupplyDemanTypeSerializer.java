/*
 * Writes a SupplyDemandType to JSON as its getVal() value, delegating that value's encoding to the
 * Gson context.
 */
package com.talnetec.ixvaren.api.biz.serialresult;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talnetec.ixvaren.model.SupplyDemand;

import java.lang.reflect.Type;

public class SupplyDemanTypeSerializer implements JsonSerializer<SupplyDemand.SupplyDemandType>{

	@Override
	public JsonElement serialize(SupplyDemand.SupplyDemandType type, Type arg1,
								 JsonSerializationContext context) {
		// For a type whose getVal() is 2, the output element is the JSON number 2.
		return context.serialize(type.getVal());
	}

}
