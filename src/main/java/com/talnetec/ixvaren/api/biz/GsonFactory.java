/*
 * Builds Gson instances preconfigured with custom adapters: one for supply and demand data and one
 * that only registers the TypeData adapter. Each call creates a new instance.
 */
package com.talnetec.ixvaren.api.biz;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.api.biz.serialresult.SupplyDemanTypeSerializer;
import com.talnetec.ixvaren.api.biz.serialresult.SupplyDemandCategoryDeserializer;
import com.talnetec.ixvaren.api.biz.serialresult.SupplyDemandCategorySerializer;
import com.talnetec.ixvaren.api.biz.serialresult.SupplyDemandTypeDeserializer;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;

public class GsonFactory {

	/**
	 * Registers two adapters each for SupplyDemand.SupplyDemandCategory and
	 * SupplyDemand.SupplyDemandType and one for TypeData; serializeNulls makes toJson write null
	 * fields instead of dropping them.
	 */
	public static Gson getSupplyDemandGson() {
		Gson gson = new GsonBuilder()
		.registerTypeAdapter(SupplyDemand.SupplyDemandCategory.class, new SupplyDemandCategoryDeserializer())
		.registerTypeAdapter(SupplyDemand.SupplyDemandCategory.class, new SupplyDemandCategorySerializer())
		.registerTypeAdapter(SupplyDemand.SupplyDemandType.class, new SupplyDemandTypeDeserializer())
		.registerTypeAdapter(SupplyDemand.SupplyDemandType.class, new SupplyDemanTypeSerializer())
		.registerTypeAdapter(TypeData.class, new TypeDataDeserializer())
		.serializeNulls()
		.create();

		return gson;
	}
	
	/**
	 * Same TypeData handling as getSupplyDemandGson without the supply and demand adapters;
	 * MeetingBiz builds an identical configuration inline.
	 */
	public static Gson genTypeDataGson() {
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(TypeData.class, new TypeDataDeserializer())
			.serializeNulls()
			.create();
		
		return gson;
	}
}
