/*
 * Turns a JSON number into the SupplyDemandCategory whose getVal() equals it, by scanning every
 * constant in declaration order.
 */
package com.talnetec.ixvaren.api.biz.serialresult;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnetec.ixvaren.model.SupplyDemand;

import java.lang.reflect.Type;

public class SupplyDemandCategoryDeserializer implements JsonDeserializer<SupplyDemand.SupplyDemandCategory> {

	@Override
	public SupplyDemand.SupplyDemandCategory deserialize(JsonElement json, Type type,
														 JsonDeserializationContext context) throws JsonParseException {
		SupplyDemand.SupplyDemandCategory[] categorys = SupplyDemand.SupplyDemandCategory.values();
		for (SupplyDemand.SupplyDemandCategory category : categorys) {
			// Gson throws if the element cannot be read as an int; the first constant with a
			// matching value wins.
			if (category.getVal() == json.getAsInt()) {
				return category;
			}
		}
		// An unmatched number yields null, not an exception, so the field ends up null.
		return null;
	}

}
