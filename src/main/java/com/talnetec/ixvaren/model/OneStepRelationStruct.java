/*
 * Pairs a one-step relation, read by Gson from the "one_step_relation" key, with a message read
 * from the "message" key, and exposes both through getters and setters.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

public class OneStepRelationStruct {
	@SerializedName("one_step_relation")
	private OneStepRelation realtion;

	private OneStepRelationMessage message;

	public OneStepRelation getRealtion() {
		return realtion;
	}

	public void setRealtion(OneStepRelation realtion) {
		this.realtion = realtion;
	}

	public OneStepRelationMessage getMessage() {
		return message;
	}

	public void setMessage(OneStepRelationMessage message) {
		this.message = message;
	}

}
