/*
 * Writes a SupplyDemandCategory to JSON as its getVal() value instead of its constant name.
 */
package com.talnetec.ixvaren.api.biz.serialresult;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talnetec.ixvaren.model.SupplyDemand;

import java.lang.reflect.Type;

public class SupplyDemandCategorySerializer implements JsonSerializer<SupplyDemand.SupplyDemandCategory> {

	@Override
	public JsonElement serialize(SupplyDemand.SupplyDemandCategory category, Type arg1,
								 JsonSerializationContext context) {
		// For a category whose getVal() is 3, the output element is the JSON number 3.
		return context.serialize(category.getVal());
	}

}
